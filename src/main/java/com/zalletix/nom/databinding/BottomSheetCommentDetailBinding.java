/*
 * Binds the comment-detail bottom sheet's views to typed fields, with a RelativeLayout as root.
 * inflate creates the tree from bottom_sheet_comment_detail and passes it to bind. bind resolves
 * fifteen required children in a fixed order, each only if all earlier ones were found, and builds
 * the binding from them. The first missing ID ends the chain and becomes the message of a
 * NullPointerException, so a partly filled binding is never returned.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class BottomSheetCommentDetailBinding implements ViewBinding {
   /**
    * Returned by getRoot; bind casts the passed view to RelativeLayout, so the layout's root
    * element must be a RelativeLayout or a subclass.
    */
   @NonNull
   private final RelativeLayout rootView;
   @NonNull
   public final FrameLayout commentInputTrigger;
   /**
    * Typed as plain View, so bind passes the divider lookup through without a cast and any view
    * class works for that ID.
    */
   @NonNull
   public final View divider;
   @NonNull
   public final ImageView ivClose;
   /**
    * bind assigns the generic lookup result straight to CircleImageView, so a different class
    * under iv_main_avatar_inner throws ClassCastException at that lookup, before any later IDs are
    * checked.
    */
   @NonNull
   public final CircleImageView ivMainAvatarInner;
   @NonNull
   public final ImageView ivMainReportInner;
   /**
    * Held as a RelativeLayout of its own, apart from the root; the inner main-comment views are
    * looked up from rootView, not from this container.
    */
   @NonNull
   public final RelativeLayout mainCommentContainerInner;
   @NonNull
   public final RecyclerView recyclerView;
   @NonNull
   public final FrameLayout replyPanelContainer;
   @NonNull
   public final RelativeLayout titleBar;
   @NonNull
   public final TextView tvCommentHint;
   @NonNull
   public final TextView tvMainContentInner;
   @NonNull
   public final TextView tvMainReplyInner;
   @NonNull
   public final TextView tvMainTimeInner;
   @NonNull
   public final TextView tvMainUsernameInner;
   @NonNull
   public final TextView tvTitle;

   /**
    * Called only from bind, once all fifteen lookups have returned non-null views.
    */
   private BottomSheetCommentDetailBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout commentInputTrigger, @NonNull View divider, @NonNull ImageView ivClose, @NonNull CircleImageView ivMainAvatarInner, @NonNull ImageView ivMainReportInner, @NonNull RelativeLayout mainCommentContainerInner, @NonNull RecyclerView recyclerView, @NonNull FrameLayout replyPanelContainer, @NonNull RelativeLayout titleBar, @NonNull TextView tvCommentHint, @NonNull TextView tvMainContentInner, @NonNull TextView tvMainReplyInner, @NonNull TextView tvMainTimeInner, @NonNull TextView tvMainUsernameInner, @NonNull TextView tvTitle) {
      this.rootView = rootView;
      this.commentInputTrigger = commentInputTrigger;
      this.divider = divider;
      this.ivClose = ivClose;
      this.ivMainAvatarInner = ivMainAvatarInner;
      this.ivMainReportInner = ivMainReportInner;
      this.mainCommentContainerInner = mainCommentContainerInner;
      this.recyclerView = recyclerView;
      this.replyPanelContainer = replyPanelContainer;
      this.titleBar = titleBar;
      this.tvCommentHint = tvCommentHint;
      this.tvMainContentInner = tvMainContentInner;
      this.tvMainReplyInner = tvMainReplyInner;
      this.tvMainTimeInner = tvMainTimeInner;
      this.tvMainUsernameInner = tvMainUsernameInner;
      this.tvTitle = tvTitle;
   }

   @NonNull
   @Override
   public RelativeLayout getRoot() {
      return (RelativeLayout) this.rootView;
   }

   @NonNull
   public static BottomSheetCommentDetailBinding inflate(@NonNull LayoutInflater inflater) {
      // With no parent, the root's layout_ attributes are not resolved against a container and
      // nothing is attached.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static BottomSheetCommentDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing false keeps inflate's return value as the layout root rather than parent. parent,
      // if any, only provides layout params, and attaching happens by hand.
      View root = inflater.inflate(R.layout.bottom_sheet_comment_detail, parent, false);
      // A true flag with a null parent fails here with NullPointerException.
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static BottomSheetCommentDetailBinding bind(@NonNull View rootView) {
      // id always holds the ID of the current lookup, so when the chain stops at a missing view,
      // the error below names that view.
      int id = R.id.comment_input_trigger;
      // findChildViewById yields null when no descendant of rootView has this ID, and each later
      // lookup runs only if all earlier ones succeeded.
      View commentInputTrigger = ViewBindings.findChildViewById(rootView, id);
      if (commentInputTrigger != null) {
         id = R.id.divider;
         View divider = ViewBindings.findChildViewById(rootView, id);
         if (divider != null) {
            id = R.id.iv_close;
            View ivClose = ViewBindings.findChildViewById(rootView, id);
            if (ivClose != null) {
               id = R.id.iv_main_avatar_inner;
               // Unlike the other lookups, this result is typed directly as CircleImageView
               // through the method's generic return.
               CircleImageView ivMainAvatarInner = ViewBindings.findChildViewById(rootView, id);
               if (ivMainAvatarInner != null) {
                  id = R.id.iv_main_report_inner;
                  View ivMainReportInner = ViewBindings.findChildViewById(rootView, id);
                  if (ivMainReportInner != null) {
                     id = R.id.main_comment_container_inner;
                     View mainCommentContainerInner = ViewBindings.findChildViewById(rootView, id);
                     if (mainCommentContainerInner != null) {
                        id = R.id.recycler_view;
                        View recyclerView = ViewBindings.findChildViewById(rootView, id);
                        if (recyclerView != null) {
                           id = R.id.reply_panel_container;
                           View replyPanelContainer = ViewBindings.findChildViewById(rootView, id);
                           if (replyPanelContainer != null) {
                              id = R.id.title_bar;
                              View titleBar = ViewBindings.findChildViewById(rootView, id);
                              if (titleBar != null) {
                                 id = R.id.tv_comment_hint;
                                 View tvCommentHint = ViewBindings.findChildViewById(rootView, id);
                                 if (tvCommentHint != null) {
                                    id = R.id.tv_main_content_inner;
                                    View tvMainContentInner = ViewBindings.findChildViewById(rootView, id);
                                    if (tvMainContentInner != null) {
                                       id = R.id.tv_main_reply_inner;
                                       View tvMainReplyInner = ViewBindings.findChildViewById(rootView, id);
                                       if (tvMainReplyInner != null) {
                                          id = R.id.tv_main_time_inner;
                                          View tvMainTimeInner = ViewBindings.findChildViewById(rootView, id);
                                          if (tvMainTimeInner != null) {
                                             id = R.id.tv_main_username_inner;
                                             View tvMainUsernameInner = ViewBindings.findChildViewById(rootView, id);
                                             if (tvMainUsernameInner != null) {
                                                id = R.id.tv_title;
                                                View tvTitle = ViewBindings.findChildViewById(rootView, id);
                                                if (tvTitle != null) {
                                                   // divider and ivMainAvatarInner need no cast here;
                                                   // every other view is cast to its field type, which
                                                   // throws ClassCastException if the layout class
                                                   // differs.
                                                   return new BottomSheetCommentDetailBinding((RelativeLayout)rootView, (FrameLayout)commentInputTrigger, divider, (ImageView)ivClose, ivMainAvatarInner, (ImageView)ivMainReportInner, (RelativeLayout)mainCommentContainerInner, (RecyclerView)recyclerView, (FrameLayout)replyPanelContainer, (RelativeLayout)titleBar, (TextView)tvCommentHint, (TextView)tvMainContentInner, (TextView)tvMainReplyInner, (TextView)tvMainTimeInner, (TextView)tvMainUsernameInner, (TextView)tvTitle);
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Only the first missing ID is reported: if comment_input_trigger is absent, nothing else is
      // looked up and the message ends in :id/comment_input_trigger.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
