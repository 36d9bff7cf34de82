package com.talnomex.conference.fragment;

import android.support.v4.app.Fragment;

/**
 * The empty details pane of a large screen, until something is chosen.
 */
public class NextFragment extends Fragment {
}
