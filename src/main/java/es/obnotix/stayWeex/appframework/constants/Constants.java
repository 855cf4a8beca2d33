/*
 * Holds shared names and codes: an intent action, the bundle-url parameter name, query keys,
 * default bundle urls, key names for map settings, map bounds and markers, integer codes for hot
 * refresh, and a geolocation key.
 */
package es.obnotix.stayWeex.appframework.constants;

public class Constants {

    public static final String ACTION_OPEN_URL = "es.obnotix.stayWeex.protocol.openurl";

    public static final String PARAM_BUNDLE_URL = "bundleUrl";

    /**
     * Query keys searched for in urls; WEEX_SAMPLES_KEY includes its leading question mark.
     */
    public static final String WEEX_SAMPLES_KEY = "?weex-samples";
    public static final String WEEX_TPL_KEY = "_wx_tpl";

    public static final String BUNDLE_URL = "http://t.cn?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.0/build/TC__Home.js";
    public static final String WEEX_STORE = "WEEX_STORE";

    /**
     * Holds the same value as BUNDLE_URL.
     */
    public static final String TEST_BUNDLE_URL = "http://t.cn?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.0/build/TC__Home.js";


   /**
     * MAP
     */

    public static final String CENTER = "center";
    public static final String ZOOM = "zoom";
    public static final String MARKERS = "markers";
    public static final String MAP_VERSION = "version";
    public static final String NUMBER_MARKERS = "markersNumber";

    public static final String ZOOM_CONTROL = "zoomcontrol";

    /**
     * Key names for the north-east and south-west corners of the map bounds, each paired with a
     * camel-case focus key.
     */
    public static final String NELATITUDE = "nelatitude";
    public static final String NELATITUDEFOCUS = "neLatitudeFocus";
    public static final String NELONGITUDE = "nelongitude";
    public static final String NELONGITUDEFOCUS = "neLongitudeFocus";
    public static final String SWLATITUDE = "swlatitude";
    public static final String SWLATITUDEFOCUS = "swLatitudeFocus";
    public static final String SWLONGITUDE = "swlongitude";
    public static final String SWLONGITUDEFOCUS = "swLongitudeFocus";

    public static final String MARKER_POSITION = "position";
    public static final String MARKER_TITLE = "title";
    public static final String MARKER_DESCRIPTION = "description";
    public static final String MARKER_ICON = "icon";
    public static final String MARKER_ICON_SELECTION = "iconSelect";
    public static final String MARKER_SHOW_INFO = "showinfo";
    public static final String MARKER_CATEGORY = "idCategory";
    /**
     * Keys are case-sensitive and mix lower case and camel case, so they must be copied exactly.
     */
    public static final String MARKER_VISIBLE ="visible";

    public static final String MARKER_TAM_USER = "tamMarkerUser";
    public static final String MARKER_URL_USER = "urlMarkerUser";

    public static final String MARKER_TAM_ICON = "tamicon";
    public static final String TAM_OVERLAY = "tamoverlay";

    public static final String URL_OVERLAY = "urloverlay";

    /**
     * HOT REFRESH
     */
    public static final int HOT_REFRESH_CONNECT = 0x111;
    /**
     * Together with HOT_REFRESH_CONNECT, these are four consecutive, distinct codes from 0x111 to
     * 0x114.
     */
    public static final int HOT_REFRESH_DISCONNECT = 0x112;
    public static final int HOT_REFRESH_REFRESH = 0x113;
    public static final int HOT_REFRESH_CONNECT_ERROR = 0x114;


    /**
     * GPS
     */
    public static final String GEOLOCATION = "geolocation";
}
