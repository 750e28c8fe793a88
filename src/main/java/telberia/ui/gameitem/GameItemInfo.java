package telberia.ui.gameitem;

import org.json.JSONObject;

/**
 * One game of the services "search" and "mores" lists.
 */
public class GameItemInfo {

    public String name = "";

    public GameItemInfo() {
    }

    public GameItemInfo(JSONObject jsonObject) throws Exception {
        // getString throws when name is missing or null, which fails the whole item.
        name = jsonObject.getString("name");
    }

    /**
     * True when the name holds the key, ignoring case. An empty key matches every game.
     */
    public boolean hasKey(String key) {
        // Case is folded with the default locale. A null key throws.
        return name.toLowerCase().contains(key.toLowerCase());
    }

    public static GameItemInfo generateDefault() {
        GameItemInfo item = new GameItemInfo();
        item.name = "NES Games";
        return item;
    }

    @Override
    public String toString() {
        // List adapters show this text.
        return name;
    }
}
