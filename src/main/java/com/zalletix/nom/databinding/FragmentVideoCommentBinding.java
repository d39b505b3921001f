/*
 * Wraps the fragment_video_comment layout, whose root is a RelativeLayout, in typed references to
 * its nine child views. inflate builds the tree and forwards its root to bind. bind looks up each
 * id in turn and either constructs the binding or throws, naming the first missing id; getRoot
 * then yields the root to display.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

public final class FragmentVideoCommentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout commentInputTrigger;

  @NonNull
  public final LinearLayout commentSection;

  @NonNull
  public final LinearLayout llNoComments;

  @NonNull
  public final LinearLayout llOfficialNotice;

  @NonNull
  public final FrameLayout replyPanelContainer;

  /**
   * Typed as the AndroidX RecyclerView here and NestedScrollView below, so the layout must use
   * those classes or subclasses under these ids for bind to assign them.
   */
  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView tvCommentHint;

  @NonNull
  public final TextView tvOfficialNotice;

  /**
   * Parameter order matches the call in bind. The two FrameLayout parameters and the several
   * LinearLayout and TextView parameters can be swapped without a compile error, so reordering
   * either side silently wires fields to the wrong views.
   */
  private FragmentVideoCommentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout commentInputTrigger, @NonNull LinearLayout commentSection,
      @NonNull LinearLayout llNoComments, @NonNull LinearLayout llOfficialNotice,
      @NonNull FrameLayout replyPanelContainer, @NonNull RecyclerView rvComments,
      @NonNull NestedScrollView scrollView, @NonNull TextView tvCommentHint,
      @NonNull TextView tvOfficialNotice) {
    this.rootView = rootView;
    this.commentInputTrigger = commentInputTrigger;
    this.commentSection = commentSection;
    this.llNoComments = llNoComments;
    this.llOfficialNotice = llOfficialNotice;
    this.replyPanelContainer = replyPanelContainer;
    this.rvComments = rvComments;
    this.scrollView = scrollView;
    this.tvCommentHint = tvCommentHint;
    this.tvOfficialNotice = tvOfficialNotice;
  }

  /**
   * Always returns the root given to the constructor, typed as RelativeLayout rather than plain
   * View.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. Inflating with attach set to false keeps
   * the returned view the layout root that bind needs, and the root is added to parent afterwards
   * if requested.
   */
  @NonNull
  public static FragmentVideoCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_video_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoCommentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup assigns id first, so a break from this block leaves id holding the resource id
    // of the view that could not be found. Success returns from inside the block and never reaches
    // the throw.
    missingId: {
      id = R.id.comment_input_trigger;
      FrameLayout commentInputTrigger = ViewBindings.findChildViewById(rootView, id);
      if (commentInputTrigger == null) {
        break missingId;
      }

      id = R.id.comment_section;
      LinearLayout commentSection = ViewBindings.findChildViewById(rootView, id);
      if (commentSection == null) {
        break missingId;
      }

      id = R.id.ll_no_comments;
      LinearLayout llNoComments = ViewBindings.findChildViewById(rootView, id);
      if (llNoComments == null) {
        break missingId;
      }

      id = R.id.ll_official_notice;
      LinearLayout llOfficialNotice = ViewBindings.findChildViewById(rootView, id);
      if (llOfficialNotice == null) {
        break missingId;
      }

      id = R.id.reply_panel_container;
      FrameLayout replyPanelContainer = ViewBindings.findChildViewById(rootView, id);
      if (replyPanelContainer == null) {
        break missingId;
      }

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_comment_hint;
      TextView tvCommentHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCommentHint == null) {
        break missingId;
      }

      id = R.id.tv_official_notice;
      TextView tvOfficialNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvOfficialNotice == null) {
        break missingId;
      }

      // The cast requires the root view to be a RelativeLayout or a subclass; it runs only after
      // all nine lookups have passed.
      return new FragmentVideoCommentBinding((RelativeLayout) rootView, commentInputTrigger,
          commentSection, llNoComments, llOfficialNotice, replyPanelContainer, rvComments,
          scrollView, tvCommentHint, tvOfficialNotice);
    }
    // Resolves the numeric id to a readable name and reports it as a NullPointerException; for
    // instance, with every earlier view present but the list absent, the message names
    // com.zalletix.nom:id/rv_comments.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
