// Stand-in for the app host's component attributes: the attributes the page set, by name.
package io.dcloud.feature.uniapp.dom;

import java.util.HashMap;

public class AbsAttr extends HashMap<String, Object> {
}
