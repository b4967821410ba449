// Stand-in for the app host's component data: what the page declared for one component.
package io.dcloud.feature.uniapp.ui.action;

import io.dcloud.feature.uniapp.dom.AbsAttr;

public class AbsComponentData {
    private final AbsAttr attrs;

    public AbsComponentData(AbsAttr attrs) {
        this.attrs = attrs;
    }

    public AbsAttr getAttrs() {
        return attrs;
    }
}
