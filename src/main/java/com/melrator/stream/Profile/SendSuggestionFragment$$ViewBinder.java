/*
 * Connects the feedback screen's toolbar, title text, message box and send button to a
 * SendSuggestionFragment by resource id; unbind later nulls those four fields.
 */
package com.melrator.stream.Profile;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SendSuggestionFragment$$ViewBinder<T extends com.melrator.stream.Profile.SendSuggestionFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails if an id is missing from the inflated layout and names the field in its
   * message; castView then converts the found View to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.feedback_title, "field 'feedbackTitle'");
    target.feedbackTitle = finder.castView(view, R.id.feedback_title, "field 'feedbackTitle'");
    view = finder.findRequiredView(source, R.id.feedback_edit_text, "field 'feedbackEditText'");
    target.feedbackEditText = finder.castView(view, R.id.feedback_edit_text, "field 'feedbackEditText'");
    view = finder.findRequiredView(source, R.id.send_feedback, "field 'sendFeedback'");
    target.sendFeedback = finder.castView(view, R.id.send_feedback, "field 'sendFeedback'");
  }

  /**
   * Nulls the same four fields that bind filled, so the fragment keeps no view references.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.feedbackTitle = null;
    target.feedbackEditText = null;
    target.sendFeedback = null;
  }
}
