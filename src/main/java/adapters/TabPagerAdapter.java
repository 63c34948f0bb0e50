package adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a tabbed screen, in the order they are added, each with the title of its tab. The
 * pager shows the very fragments added here, so a screen can reach a page's fragment through
 * {@link #getFragment(int)}.
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    /**
     * Adds a page with the title of its tab.
     */
    public void addPage(Fragment fragment, String title) {
        addPage(fragment, title, null);
    }

    /**
     * Adds a page with the title and the code of its tab.
     */
    public void addPage(Fragment fragment, String title, String code) {
        fragments.add(fragment);
        titles.add(title);
        codes.add(code);
        notifyItemInserted(fragments.size() - 1);
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * The fragment of the page at this position, the same one the pager shows.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
