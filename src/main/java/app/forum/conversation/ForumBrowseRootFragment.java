/*
 * Hosts a child browse fragment for one forum module inside a frame of its own layout.
 * onCreateView reads the module id from the arguments, then onActivityCreated posts the child
 * transaction that passes that id on. onResume hands the activity a ForumFragmentBinder bound to
 * this fragment.
 */
package app.forum.conversation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.world.football.news.latest.R;

import app.util.ErrorLogger;
import app.forum.binder.ForumFragmentBinder;

public class ForumBrowseRootFragment extends Fragment {

    /**
     * Filled from the "ModuleId" argument in onCreateView, which runs before onActivityCreated
     * copies it into the child's arguments.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Add the browse fragment if it is not attached yet
            Handler mHandler = new Handler();
            // The zero-delay post runs the transaction on a later turn of this thread's message
            // loop, after the current lifecycle callback returns. The isAdded check then skips it
            // if the fragment was removed in between.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // Looking the tag up first means a recreated fragment whose child manager
                        // already holds the browse fragment does not add a second one.
                        Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                        if (fragment == null) {
                            fragment = new ForumBrowseFragment();
                            Bundle args = new Bundle();
                            args.putLong("ModuleId", moduleId);
                            fragment.setArguments(args);
                            fragment.setRetainInstance(true);
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                            fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }, 0);
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Throws if no arguments were set, so the host must always pass "ModuleId".
        moduleId = b.getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // Runs on every resume so the activity's binder points at this fragment. A host that
            // is not a MainActivity fails the cast, and the failure is only logged.
            mainActivity.setFragmentBinder(new ForumFragmentBinder(mainActivity, this));
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
