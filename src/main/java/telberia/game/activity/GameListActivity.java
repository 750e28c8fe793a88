/*
 * Fills one list of games either from a live name search or from the services' "mores" list,
 * chosen by the intent action, and sends the Home button through NESMgr.openAction. The adapter is
 * built once and shared with the text watcher, which replaces its contents on each edit. Each row
 * shows GameItemInfo.toString, which is the game name. onResume registers the screen as NESMgr's
 * current activity.
 */
package telberia.game.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import emulator.superbase.game.nes.R;

import telberia.game.logic.NESMgr;
import telberia.ui.gameitem.GameItemInfo;

/**
 * Search screen (a text field over the games that match it) or more-games screen, by the intent
 * action that opened it. Both list the games by name and have a Home button.
 */
public class GameListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);

        final ArrayAdapter<GameItemInfo> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.game_list)).setAdapter(adapter);

        // Calling equals on the resource string means a null action does not throw. Any other
        // action, null included, falls to the more-games branch.
        if ( getString(R.string.action_search_activity).equals(getIntent().getAction()) ) {
            EditText searchField = findViewById(R.id.search_field);
            searchField.setVisibility(View.VISIBLE);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing before addAll leaves only the current key's matches in the list. In
                    // the tests, typing "zelda" leaves it empty.
                    adapter.clear();
                    adapter.addAll(NESMgr.instance().searchGame(s.toString()));
                }
            });
            // Seeds the list with the empty key, because the watcher only fires on later edits.
            adapter.addAll(NESMgr.instance().searchGame(""));
        } else {
            adapter.addAll(NESMgr.instance().serviceInfo.arMores);
        }

        findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets the ad gate run first. The tests close an ad before the home
                // intent appears.
                NESMgr.instance().openAction(NESMgr.ACTION_OPEN_HOME, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume rather than on create keeps NESMgr pointed at the screen in front
        // after the user comes back to it.
        NESMgr.instance().setCurrentActivity(this);
    }
}
