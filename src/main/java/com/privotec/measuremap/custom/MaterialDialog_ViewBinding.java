/*
 * Looks up the dialog's seven views in the source through the Finder, stores them in the
 * MaterialDialog's fields, and unbind clears them again.
 */
package com.privotec.measuremap.custom;

import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.privotec.measuremap.R;

public class MaterialDialog_ViewBinding<T extends MaterialDialog> implements Unbinder {
  protected T target;

  public MaterialDialog_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required: a missing ID makes the Finder fail, and the quoted field name
    // appears in that error.
    target.contentView = finder.findRequiredView(source, R.id.dialog_content, "field 'contentView'");
    target.backView = finder.findRequiredView(source, R.id.dialog_rootView, "field 'backView'");
    // The AsType lookups also cast the view, so a layout with a wrong widget class under these IDs
    // fails here.
    target.messageTextView = finder.findRequiredViewAsType(source, R.id.message, "field 'messageTextView'", TextView.class);
    target.titleTextView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    target.btnPositive = finder.findRequiredViewAsType(source, R.id.button_ok, "field 'btnPositive'", Button.class);
    target.btnNegative = finder.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnNegative'", Button.class);
    target.btnNeutral = finder.findRequiredViewAsType(source, R.id.button_neutral, "field 'btnNeutral'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because target was nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.contentView = null;
    target.backView = null;
    target.messageTextView = null;
    target.titleTextView = null;
    target.btnPositive = null;
    target.btnNegative = null;
    target.btnNeutral = null;

    this.target = null;
  }
}
