/*
 * Turns the services JSON into public fields: feature flags, ad unit IDs, blur settings, an
 * optional news entry and two game lists. Only keys present in the object overwrite the defaults,
 * and a null or empty string yields the defaults alone. NESMgr runs validateData after parsing so
 * that neither list is empty.
 */
package telberia.game.logic;

import java.util.ArrayList;

import telberia.ui.gameitem.GameItemInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceInfo {

    public boolean isFullMores = false;
    public boolean isFullSearch = false;

    public int blurRadius = NESMgr.BLUR_RADIUS;
    public int blurSampling = NESMgr.BLUR_SAMPLING;

    public NewsInfo news = null;

    public boolean isIAP = true;
    public boolean isAdmob = true;
    public String admobID = "";
    public String admobInterstitial = "";
    public String admobBanner = "";

    public ArrayList<GameItemInfo> arGames = null;
    public ArrayList<GameItemInfo> arMores = null;

    /**
     * Both lists are created before any parsing, so they are non-null even on the defaults path.
     * Malformed JSON, or a value that cannot be read as the expected type, throws out of the
     * constructor.
     */
    public ServiceInfo(String info) throws  Exception {
        arGames = new ArrayList<>();
        arMores = new ArrayList<>();

        // The equals call is written with the literal first, so a null info does not throw before
        // the null test.
        if ("".equals(info) || info == null) {
            isIAP = true;
            isAdmob = true;
            isFullMores = false;
            isFullSearch = false;
            news = null;

            blurRadius = NESMgr.BLUR_RADIUS;
            blurSampling = NESMgr.BLUR_SAMPLING;

            return;
        }

        // For {"isAdmob":false}, only isAdmob changes; the other fields keep their defaults and
        // both lists stay empty.
        JSONObject jsonObject = new JSONObject(info);
        if (jsonObject.has("isFullMores")) {
            isFullMores = jsonObject.getBoolean("isFullMores");
        }
        if (jsonObject.has("isFullSearch")) {
            isFullSearch = jsonObject.getBoolean("isFullSearch");
        }
        if (jsonObject.has("isIAP")) {
            isIAP = jsonObject.getBoolean("isIAP");
        }
        if (jsonObject.has("isAdmob")) {
            isAdmob = jsonObject.getBoolean("isAdmob");
        }
        if (jsonObject.has("admobID")) {
            admobID = jsonObject.getString("admobID");
        }
        if (jsonObject.has("admobInterstitial")) {
            admobInterstitial = jsonObject.getString("admobInterstitial");
        }
        if (jsonObject.has("admobBanner")) {
            admobBanner = jsonObject.getString("admobBanner");
        }

        if (jsonObject.has("blurRadius")) {
            blurRadius = jsonObject.getInt("blurRadius");
        }
        if (jsonObject.has("blurSampling")) {
            blurSampling = jsonObject.getInt("blurSampling");
        }

        // When present, the news entry needs all six keys. A missing key throws and aborts the
        // whole parse.
        if (jsonObject.has("news")) {
            news = new NewsInfo( jsonObject.getJSONObject("news") );
        } else {
            news = null;
        }

        // The search array fills arGames, the list NESMgr.searchGame scans.
        if ( jsonObject.has("search") ) {
            JSONArray jsonArray = jsonObject.getJSONArray("search");
            for (int l = 0; l < jsonArray.length(); l++) {
                arGames.add(new GameItemInfo(jsonArray.getJSONObject(l)));
            }
        }

        if ( jsonObject.has("mores") ) {
            JSONArray jsonArray = jsonObject.getJSONArray("mores");
            for (int l = 0; l < jsonArray.length(); l++) {
                arMores.add(new GameItemInfo(jsonArray.getJSONObject(l)));
            }
        }
    }

    /**
     * Each empty list gets one default item and its matching full flag is set. An empty mores
     * list, for example, ends with size 1 and isFullMores true.
     */
    public void validateData() {
        if ( arGames.size() <= 0 ) {
            isFullSearch = true;
            arGames.add(GameItemInfo.generateDefault());
        }
        if ( arMores.size() <= 0 ) {
            isFullMores = true;
            arMores.add(GameItemInfo.generateDefault());
        }
    }

    /**
     * Every field is required: NewsInfo's constructor throws if any key is absent or of the wrong
     * type.
     */
    public class NewsInfo {
        public String key = "";
        public String message = "";
        public String url = "";
        public String packageName = "";
        public int repeat = 0;
        public int action = 0;

        public NewsInfo(JSONObject jsonObject) throws  Exception {
            key = jsonObject.getString("key");
            message = jsonObject.getString("message");
            url = jsonObject.getString("url");
            packageName = jsonObject.getString("package");
            repeat = jsonObject.getInt("repeat");
            action = jsonObject.getInt("action");
        }
    }
}
