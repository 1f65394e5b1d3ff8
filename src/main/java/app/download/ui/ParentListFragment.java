package app.download.ui;

import androidx.fragment.app.Fragment;

/** A screen that hosts article lists as its children and owns the title and tab strip itself. */
public class ParentListFragment extends Fragment {
}
