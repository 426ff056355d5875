package com.ixravel.humminggo.fragments;

import androidx.fragment.app.Fragment;

/**
 * The app's screens inside MainActivity.
 */
public class BaseFragment extends Fragment {
}
