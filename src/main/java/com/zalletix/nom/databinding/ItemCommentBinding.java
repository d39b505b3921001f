/*
 * Wraps the item_comment row layout, whose root is a LinearLayout, giving typed access to its
 * avatar, report icon, replies container and five text views. Rows are created through inflate,
 * and bind checks each of the eight ids in order, throwing for the first that is missing.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ItemCommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Must be a CircleImageView in the layout, matching the type bind assigns it to; a plain
   * ImageView under iv_avatar would fail with ClassCastException.
   */
  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final ImageView ivReport;

  @NonNull
  public final LinearLayout llRepliesContainer;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvReply;

  @NonNull
  public final TextView tvReplyCount;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUsername;

  /**
   * Parameters follow the same order as the arguments in bind. The five TextView parameters are
   * interchangeable to the compiler, so their order must be kept in step by hand.
   */
  private ItemCommentBinding(@NonNull LinearLayout rootView, @NonNull CircleImageView ivAvatar,
      @NonNull ImageView ivReport, @NonNull LinearLayout llRepliesContainer,
      @NonNull TextView tvContent, @NonNull TextView tvReply, @NonNull TextView tvReplyCount,
      @NonNull TextView tvTime, @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivReport = ivReport;
    this.llRepliesContainer = llRepliesContainer;
    this.tvContent = tvContent;
    this.tvReply = tvReply;
    this.tvReplyCount = tvReplyCount;
    this.tvTime = tvTime;
    this.tvUsername = tvUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates item_comment against parent without attaching, so the row still gets layout params
   * for that parent's type. attachToParent set to true requires a non-null parent and then adds
   * the row at once.
   */
  @NonNull
  public static ItemCommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_comment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out with id still set to its resource id. If every lookup succeeds,
    // the method returns inside the block and the throw below is skipped.
    missingId: {
      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_report;
      ImageView ivReport = ViewBindings.findChildViewById(rootView, id);
      if (ivReport == null) {
        break missingId;
      }

      id = R.id.ll_replies_container;
      LinearLayout llRepliesContainer = ViewBindings.findChildViewById(rootView, id);
      if (llRepliesContainer == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_reply;
      TextView tvReply = ViewBindings.findChildViewById(rootView, id);
      if (tvReply == null) {
        break missingId;
      }

      id = R.id.tv_reply_count;
      TextView tvReplyCount = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyCount == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // The root cast needs the row's top element to be a LinearLayout or a subclass.
      return new ItemCommentBinding((LinearLayout) rootView, ivAvatar, ivReport, llRepliesContainer,
          tvContent, tvReply, tvReplyCount, tvTime, tvUsername);
    }
    // For example, a row lacking tv_time passes the six earlier lookups, so id last holds that
    // value and the message names com.zalletix.nom:id/tv_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
