package com.baijiayun.brtmuniplugin.brtmmodule;

public final class R {
    private R() {
    }

    public final static class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }
}
