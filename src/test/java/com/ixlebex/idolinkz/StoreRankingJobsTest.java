/*
 * Runs store, top-up and ranking flows through the real screens. Each test logs in with a seeded
 * account, launches MainActivity, moves the home pager and then the store pager to a page, and
 * clicks views after forcing a layout. It checks both the screen and the account as the server
 * reports it through properties(). The account with id "1" starts at 5000 gold and the one with id
 * "4" at 0, so the expected balances below follow from the prices each test picks.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlebex.idolinkz.config.Constants;
import com.ixlebex.idolinkz.fragment.HomeFragment;
import com.ixlebex.idolinkz.fragment.RankingFragment;
import com.ixlebex.idolinkz.fragment.StoreAvatarFragment;
import com.ixlebex.idolinkz.fragment.StoreFragment;
import com.ixlebex.idolinkz.fragment.StoreVIPFragment;
import com.ixlebex.idolinkz.fragment.Top20AllFragment;
import com.ixlebex.idolinkz.fragment.Top20DayFragment;
import com.ixlebex.idolinkz.fragment.Top20Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoreRankingJobsTest extends AppTestCase {

    /**
     * Reads the same stored session the app writes at login and after purchases, which is how the
     * tests see the rank change.
     */
    private final UserSessionManager session = new UserSessionManager(RuntimeEnvironment.getApplication());

    @Test
    public void vipPackageBoughtWithGoldMakesTheUserVip() throws Exception {
        StoreVIPFragment vip = storePage(login("alice", "alice123"), 0, StoreVIPFragment.class);
        AbsListView packages = (AbsListView) vip.getView().findViewById(R.id.moneyGV);
        waitFor("the VIP packages", () -> packages.getCount() == 3);
        assertEquals("", session.getUserAsModel().getRank());

        // The list has no child views until laidOut measures and positions it, so getChildAt(0)
        // would return null without that call.
        laidOut(packages).getChildAt(0).performClick();

        waitFor("the purchase", () -> "vip".equals(session.getUserAsModel().getRank()));
        assertEquals(View.GONE, packages.getVisibility());
        JSONObject properties = properties("1", "tok-alice-0001");
        // 5000 gold minus the 300 that the one-month package costs (the price named in the refusal
        // test's toast) gives 4700.
        assertEquals("4700", properties.getString("gold_balance"));
        assertFalse(properties.isNull("vip"));

        // A freshly launched MainActivity reloads the page; for a VIP account it shows the status
        // line and loads no packages.
        StoreVIPFragment again = storePage(launch(MainActivity.class, new Intent()), 0, StoreVIPFragment.class);
        TextView status = (TextView) again.getView().findViewById(R.id.vipMessage);
        waitFor("the VIP status", () -> status.getVisibility() == View.VISIBLE);
        assertTrue(status.getText().toString().startsWith("You are a VIP member until"));
        assertEquals(0, ((AbsListView) again.getView().findViewById(R.id.moneyGV)).getCount());
    }

    @Test
    public void vipPackageWithoutEnoughGoldIsRefused() throws Exception {
        StoreVIPFragment vip = storePage(login("dave", "dave1234"), 0, StoreVIPFragment.class);
        AbsListView packages = (AbsListView) vip.getView().findViewById(R.id.moneyGV);
        waitFor("the VIP packages", () -> packages.getCount() == 3);

        laidOut(packages).getChildAt(0).performClick();

        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The account with id "4" has 0 gold, so the 300-gold package is refused and neither the
        // rank nor the server's VIP field changes.
        assertEquals("Not enough gold: VIP 1 month costs 300 gold. Please top up.", ShadowToast.getTextOfLatestToast());
        assertEquals("", session.getUserAsModel().getRank());
        assertEquals(View.VISIBLE, packages.getVisibility());
        JSONObject properties = properties("4", "tok-dave-0004");
        assertEquals("0", properties.getString("gold_balance"));
        assertTrue(properties.isNull("vip"));
    }

    @Test
    public void avatarBoughtAtTheChosenPriceThenSetActive() throws Exception {
        StoreAvatarFragment shop = storePage(login("alice", "alice123"), 1, StoreAvatarFragment.class);
        RecyclerView categories = (RecyclerView) shop.getView().findViewById(R.id.storeItemLV);
        waitFor("the avatar catalogue", () -> categories.getAdapter().getItemCount() == 2);
        // In the first category, avatar 0 is the one in use and avatar 1 is not yet owned.
        assertEquals("Current Avatar", avatarButton(categories, 0, 0).getText().toString());
        ImageView bunny = ((View) avatarButton(categories, 0, 0).getParent()).findViewById(R.id.image);
        waitFor("the avatar's image", () -> bunny.getDrawable() != null);

        avatarButton(categories, 0, 1).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Kitty", ((TextView) popup.findViewById(R.id.avatarName)).getText().toString());
        // The popup first shows the first price, 60; picking the second option switches it to 200.
        assertEquals("60", ((TextView) popup.findViewById(R.id.gold)).getText().toString());
        AbsListView prices = laidOut(popup.findViewById(R.id.opsi));
        prices.getChildAt(1).findViewById(R.id.priceTV).performClick();
        assertEquals("200", ((TextView) popup.findViewById(R.id.gold)).getText().toString());
        popup.findViewById(R.id.buyBtn).performClick();

        // Buying closes the popup and reloads the catalogue, after which the bought avatar's
        // button reads "Set As Avatar".
        waitFor("the reloaded catalogue", () -> !popup.isShowing()
                && "Set As Avatar".equals(avatarButton(categories, 0, 1).getText().toString()));
        assertEquals("Avatar successfully purchased", ShadowToast.getTextOfLatestToast());
        // 5000 minus the chosen 200 gives 4800, so the charge follows the picked option and not
        // the first price shown.
        assertEquals("4800", properties("1", "tok-alice-0001").getString("gold_balance"));

        // Clicking the same button on an owned avatar now sets it as current, and the two buttons
        // swap labels.
        avatarButton(categories, 0, 1).performClick();

        waitFor("Kitty as the current avatar", () -> "Current Avatar".equals(avatarButton(categories, 0, 1).getText().toString()));
        assertEquals("Set As Avatar", avatarButton(categories, 0, 0).getText().toString());
        assertEquals("/media/seed/avatars/kitty.gif", properties("1", "tok-alice-0001").getString("avatar_url"));
    }

    @Test
    public void topUpOpensThePageThatTakesNoPayment() throws Exception {
        MainActivity main = login("alice", "alice123");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_profile);
        waitFor("the More page", () -> main.findViewById(R.id.list_setting) != null);
        RecyclerView rows = laidOut((RecyclerView) main.findViewById(R.id.list_setting));
        // The first row of the More list opens the top-up address in an outside viewer through an
        // ACTION_VIEW intent, rather than starting an app screen.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent browser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(Constants.TOP_UP_URL), browser.getData());
        // The page is fetched directly; it answers with status false, and the unchanged 5000
        // balance shows that no payment happened.
        RestClient page = new RestClient(browser.getDataString());
        page.Execute(RestClient.RequestMethod.GET);
        assertFalse(new JSONObject(page.getResponse()).getBoolean("status"));
        assertEquals("5000", properties("1", "tok-alice-0001").getString("gold_balance"));
    }

    @Test
    public void rankingEntryShowsTheServerRankingsAndOpensAProfile() {
        MainActivity main = login("alice", "alice123");
        RankingFragment ranking = (RankingFragment) homeTab(main, 4);
        RecyclerView entries = laidOut(ranking.getView().findViewById(R.id.rv));
        // The third ranking entry opens TopActivity, which is then launched by hand from the
        // captured intent.
        entries.findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        TopActivity top = launch(TopActivity.class, next);
        Top20Fragment pages = (Top20Fragment) top.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView day = (ListView) child(pages, Top20DayFragment.class).getView().findViewById(R.id.list);
        ListView all = (ListView) child(pages, Top20AllFragment.class).getView().findViewById(R.id.list);
        // The day and all-time lists each hold three users, in different orders.
        waitFor("the rankings", () -> day.getCount() == 3 && all.getCount() == 3);

        assertEquals("Top Billionaire", ((Toolbar) top.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Carol Alice Bobby", names(day));
        assertEquals("Alice Carol Bobby", names(all));
        // Position 1 of the all-time list is the second name in that order, and its profile intent
        // carries id "3".
        all.performItemClick(all.getChildAt(1), 1, 1);
        Intent profile = Shadows.shadowOf(top).getNextStartedActivity();
        assertEquals(OtherUserprofileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("id"));
    }

    private MainActivity login(String user, String password) {
        logIn(user, password);
        return launch(MainActivity.class, new Intent());
    }

    /** Swipes the home pager to a tab, as the tab strip does. */
    private static Fragment homeTab(MainActivity main, int position) {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) home.getView().findViewById(R.id.pager);
        pager.setCurrentItem(position);
        waitFor("the tab", () -> true);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /**
     * The inner page is chosen by its user-visible hint, which FragmentPagerAdapter sets on the
     * current item; a visible page of another type makes type.cast throw ClassCastException.
     */
    private static <T extends Fragment> T storePage(MainActivity main, int position, Class<T> type) {
        StoreFragment store = (StoreFragment) homeTab(main, 3);
        ViewPager pager = (ViewPager) store.getView().findViewById(R.id.pager);
        pager.setCurrentItem(position);
        waitFor("the store page", () -> true);
        for (Fragment f : store.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no store page shown");
    }

    /**
     * Returns the first child fragment of the type and fails the test if there is none.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Exact 1000 by 4000 pixel specs make the view lay out enough rows for the positions the tests
     * touch; it returns the same view so calls can be chained.
     */
    private static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    /**
     * Both the outer category list and the inner grid are laid out first, since
     * findViewHolderForAdapterPosition returns null for a position with no bound row.
     */
    private static Button avatarButton(RecyclerView categories, int category, int avatar) {
        RecyclerView grid = laidOut(categories).findViewHolderForAdapterPosition(category).itemView.findViewById(R.id.storeItemGV);
        return laidOut(grid).findViewHolderForAdapterPosition(avatar).itemView.findViewById(R.id.buyBtn);
    }

    /**
     * Joins the display names of the laid-out rows with single spaces, in list order.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < laidOut(list).getChildCount(); i++) {
            names.append(i == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(R.id.userDisplayName)).getText());
        }
        return names.toString();
    }

    /** The user's gold, avatar and VIP as the server's next GetUserProperties call gives them. */
    private static JSONObject properties(String id, String token) throws Exception {
        RestClient client = new RestClient("http://beta.appserver.example/index.php?r=api/GetUserProperties");
        client.AddParam("user_id", id);
        client.AddParam("token", token);
        client.Execute(RestClient.RequestMethod.POST);
        return new JSONObject(client.getResponse()).getJSONObject("data");
    }
}
