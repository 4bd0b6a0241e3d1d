/*
 * Shows the server list fragment and a sort menu whose items are enabled or disabled by the menu
 * state. When a server is chosen, it either reconnects at once or first runs an interstitial
 * cascade. MainFragment does the sorting and reconnecting; this activity only routes menu picks
 * and the finished signal to it. adsEnabled is checked before loading and again when an ad is
 * ready.
 */
package com.norrazo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.norrazo.R;
import com.norrazo.fragments.MainFragment;
import com.norrazo.utils.InterstitialCallback;
import com.norrazo.utils.InterstitialCascade;
import com.norrazo.utils.Listener;

/**
 * Hosts the server list (MainFragment), its sort menu, and the interstitial shown before a
 * connection starts.
 */
public class MainActivityNavDrawer extends AppCompatActivity implements Listener {

    /**
     * Kept across menu recreation: onCreateOptionsMenu reapplies the stored state to each new
     * menu.
     */
    public enum MenuState {SORTING_ENABLED, SORTING_DISABLED}

    private MenuState menuState = MenuState.SORTING_DISABLED;
    private boolean adsEnabled = true;
    /**
     * Null until the menu is created; before then setMenuState only records the state.
     */
    private Menu optionsMenu;
    private MainFragment mainFragment;
    private InterstitialCascade interstitialCascade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_nav_drawer);
        // A fresh start adds the fragment; after recreation the fragment manager has already
        // restored it, so it is looked up instead of adding a second copy.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
        } else {
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        // Applies a state that was set before the menu existed.
        setMenuState(menuState);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MainFragment returns true for the sort items it handles; any other item falls through to
        // the default handling.
        if (mainFragment.onSortSelected(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    /** The sort items are enabled only in SORTING_ENABLED. */
    public void setMenuState(MenuState state) {
        menuState = state;
        if (optionsMenu == null) return;
        boolean enabled = state == MenuState.SORTING_ENABLED;
        optionsMenu.findItem(R.id.action_sortByCountry).setEnabled(enabled);
        optionsMenu.findItem(R.id.action_sortByLocation).setEnabled(enabled);
        optionsMenu.findItem(R.id.action_sortByPing).setEnabled(enabled);
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    /**
     * The user chose a server: an interstitial first while ads are enabled, then the connection.
     */
    @Override
    public void onFinished() {
        if (!adsEnabled) {
            mainFragment.reconnectSelected();
            return;
        }
        // The cascade takes the placement ids from resources and reports back through this
        // callback; it is kept in a field so onDestroy can release its ad.
        interstitialCascade = new InterstitialCascade(this,
                getResources().getStringArray(R.array.interstitial_placement_ids),
                new InterstitialCallback() {
                    @Override
                    public void onAdReady(InterstitialAd interstitialAd) {
                        if (adsEnabled) interstitialAd.show();
                    }

                    @Override
                    public void onLoadResult(boolean success, int index, int length) {
                        Log.d("MainActivity", "interstitial " + (success ? "loaded" : "failed " + index + "/" + length));
                    }

                    @Override
                    public void onDismissed(Ad ad) {
                        // A dismissed ad and a cascade in which every placement failed both end in
                        // reconnecting, so the connection goes ahead whether or not an ad was
                        // seen.
                        mainFragment.reconnectSelected();
                    }

                    @Override
                    public void onAllFailed() {
                        mainFragment.reconnectSelected();
                    }
                });
        interstitialCascade.loadAds();
    }

    @Override
    protected void onDestroy() {
        // Null when no server was chosen while ads were on.
        if (interstitialCascade != null) interstitialCascade.destroyAd();
        super.onDestroy();
    }
}
