/*
 * Puts the toolbar view from the layout into the activity's mToolbar field when bind runs, and
 * sets that field back to null in unbind so the view is no longer held.
 */
package com.ixlebex.idolinkz;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

public class EditProfileActivity$$ViewBinder<T extends EditProfileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}
