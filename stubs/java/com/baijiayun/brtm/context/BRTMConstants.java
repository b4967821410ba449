// Replaces the room messaging SDK's constants: user roles and the end-point type.
package com.baijiayun.brtm.context;

public final class BRTMConstants {
    private BRTMConstants() {
    }

    public enum BRTMUserRole {
        STUDENT(0), TEACHER(1), ASSISTANT(2);

        private final int role;

        BRTMUserRole(int role) {
            this.role = role;
        }

        public int getRole() {
            return role;
        }

        /** Unknown values read as STUDENT. */
        public static BRTMUserRole from(int role) {
            for (BRTMUserRole value : values()) {
                if (value.role == role) {
                    return value;
                }
            }
            return STUDENT;
        }
    }

    /** Every client of the in-process hub runs on Android. */
    public enum BRTMEndPointType {
        ANDROID(2);

        private final int type;

        BRTMEndPointType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
