/*
 * Gives typed access to the views of the reply input dialog layout: the reply text field, a hint
 * label, a submit label and a second submit view typed only as View. The inflate methods parse the
 * layout and pass its root to bind. bind looks each child up by id and throws on the first that is
 * absent. The root must be a RelativeLayout because bind casts it without a check.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

public final class DialogReplyInputBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnSubmit;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View btnSubmitBg;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final RelativeLayout dialogContent;

  @NonNull
  public final EditText etReplyContent;

  @NonNull
  public final TextView tvReplyHint;

  private DialogReplyInputBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnSubmit,
      @NonNull View btnSubmitBg, @NonNull RelativeLayout dialogContent,
      @NonNull EditText etReplyContent, @NonNull TextView tvReplyHint) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.btnSubmitBg = btnSubmitBg;
    this.dialogContent = dialogContent;
    this.etReplyContent = etReplyContent;
    this.tvReplyHint = tvReplyHint;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReplyInputBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReplyInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added by hand, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_reply_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReplyInputBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    // id is updated before every search, so a break leaves it naming the first missing view. With
    // btn_submit present and btn_submit_bg absent, the message names btn_submit_bg.
    missingId: {
      id = R.id.btn_submit;
      TextView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btn_submit_bg;
      View btnSubmitBg = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitBg == null) {
        break missingId;
      }

      RelativeLayout dialogContent = (RelativeLayout) rootView;

      id = R.id.et_reply_content;
      EditText etReplyContent = ViewBindings.findChildViewById(rootView, id);
      if (etReplyContent == null) {
        break missingId;
      }

      id = R.id.tv_reply_hint;
      TextView tvReplyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyHint == null) {
        break missingId;
      }

      return new DialogReplyInputBinding((RelativeLayout) rootView, btnSubmit, btnSubmitBg,
          dialogContent, etReplyContent, tvReplyHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
