/*
 * Single no-argument callback; this fragment registers one with HomeTabActivity to reload.
 */
package com.calrorex.stemwizard.appInterface;

public interface FragmentRefreshListener {
    public void onRefresh();
}
