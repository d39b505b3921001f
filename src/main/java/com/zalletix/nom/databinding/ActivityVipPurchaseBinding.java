/*
 * Binds the VIP purchase screen's views to typed fields, with a LinearLayout as root. inflate
 * builds the view tree from activity_vip_purchase and hands it to bind. bind looks up thirteen
 * required children in a fixed order, each only if every earlier one was found, then casts them to
 * their field types and builds the binding. The first missing ID stops the chain and is thrown as
 * a NullPointerException naming that resource, so a binding is either complete or never returned.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ActivityVipPurchaseBinding implements ViewBinding {
   /**
    * Returned by getRoot; bind casts the view it was given to LinearLayout, so the layout's root
    * element must be one.
    */
   @NonNull
   private final LinearLayout rootView;
   @NonNull
   public final ImageButton btnBack;
   @NonNull
   public final Button btnPurchase;
   /**
    * Typed as TextView rather than Button, so the btn_recharge element must be a TextView or a
    * subclass, or the cast in bind throws ClassCastException.
    */
   @NonNull
   public final TextView btnRecharge;
   /**
    * CircleImageView comes from the hdodenhof circleimageview library, so iv_avatar must be
    * declared with that class in the layout.
    */
   @NonNull
   public final CircleImageView ivAvatar;
   @NonNull
   public final LinearLayout layoutUserInfo;
   @NonNull
   public final ProgressBar progressBar;
   @NonNull
   public final RecyclerView recyclerViewPackages;
   @NonNull
   public final RelativeLayout titleBar;
   @NonNull
   public final TextView tvCurrentPoints;
   @NonNull
   public final TextView tvTitle;
   @NonNull
   public final TextView tvUsername;
   @NonNull
   public final TextView tvVipExpire;
   @NonNull
   public final TextView tvVipStatus;

   /**
    * Only bind calls this, and only after every lookup succeeded, so no field is ever null.
    */
   private ActivityVipPurchaseBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack, @NonNull Button btnPurchase, @NonNull TextView btnRecharge, @NonNull CircleImageView ivAvatar, @NonNull LinearLayout layoutUserInfo, @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerViewPackages, @NonNull RelativeLayout titleBar, @NonNull TextView tvCurrentPoints, @NonNull TextView tvTitle, @NonNull TextView tvUsername, @NonNull TextView tvVipExpire, @NonNull TextView tvVipStatus) {
      this.rootView = rootView;
      this.btnBack = btnBack;
      this.btnPurchase = btnPurchase;
      this.btnRecharge = btnRecharge;
      this.ivAvatar = ivAvatar;
      this.layoutUserInfo = layoutUserInfo;
      this.progressBar = progressBar;
      this.recyclerViewPackages = recyclerViewPackages;
      this.titleBar = titleBar;
      this.tvCurrentPoints = tvCurrentPoints;
      this.tvTitle = tvTitle;
      this.tvUsername = tvUsername;
      this.tvVipExpire = tvVipExpire;
      this.tvVipStatus = tvVipStatus;
   }

   @NonNull
   @Override
   public LinearLayout getRoot() {
      return (LinearLayout) this.rootView;
   }

   @NonNull
   public static ActivityVipPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
      // Inflates with no parent, so layout_ attributes on the root are not resolved against any
      // container and the result is not attached.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityVipPurchaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot is false even when attaching, so inflate returns the layout root itself
      // rather than parent. parent only supplies layout params, and attaching is done by hand
      // below.
      View root = inflater.inflate(R.layout.activity_vip_purchase, parent, false);
      // With attachToParent true and parent null, addView throws NullPointerException.
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static ActivityVipPurchaseBinding bind(@NonNull View rootView) {
      // id is updated before each lookup, so when a lookup fails it still holds the missing ID and
      // the message below can name it.
      int id = R.id.btn_back;
      // findChildViewById returns null when no view with this ID is found under rootView.
      View btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack != null) {
         id = R.id.btn_purchase;
         View btnPurchase = ViewBindings.findChildViewById(rootView, id);
         if (btnPurchase != null) {
            id = R.id.btn_recharge;
            View btnRecharge = ViewBindings.findChildViewById(rootView, id);
            if (btnRecharge != null) {
               id = R.id.iv_avatar;
               View ivAvatar = ViewBindings.findChildViewById(rootView, id);
               if (ivAvatar != null) {
                  id = R.id.layout_user_info;
                  View layoutUserInfo = ViewBindings.findChildViewById(rootView, id);
                  if (layoutUserInfo != null) {
                     id = R.id.progress_bar;
                     View progressBar = ViewBindings.findChildViewById(rootView, id);
                     if (progressBar != null) {
                        id = R.id.recycler_view_packages;
                        View recyclerViewPackages = ViewBindings.findChildViewById(rootView, id);
                        if (recyclerViewPackages != null) {
                           id = R.id.title_bar;
                           View titleBar = ViewBindings.findChildViewById(rootView, id);
                           if (titleBar != null) {
                              id = R.id.tv_current_points;
                              View tvCurrentPoints = ViewBindings.findChildViewById(rootView, id);
                              if (tvCurrentPoints != null) {
                                 id = R.id.tv_title;
                                 View tvTitle = ViewBindings.findChildViewById(rootView, id);
                                 if (tvTitle != null) {
                                    id = R.id.tv_username;
                                    View tvUsername = ViewBindings.findChildViewById(rootView, id);
                                    if (tvUsername != null) {
                                       id = R.id.tv_vip_expire;
                                       View tvVipExpire = ViewBindings.findChildViewById(rootView, id);
                                       if (tvVipExpire != null) {
                                          id = R.id.tv_vip_status;
                                          View tvVipStatus = ViewBindings.findChildViewById(rootView, id);
                                          if (tvVipStatus != null) {
                                             // The casts rely on the layout declaring each ID with
                                             // a matching class; a mismatch throws
                                             // ClassCastException here instead of the missing-view
                                             // error.
                                             return new ActivityVipPurchaseBinding((LinearLayout)rootView, (ImageButton)btnBack, (Button)btnPurchase, (TextView)btnRecharge, (CircleImageView)ivAvatar, (LinearLayout)layoutUserInfo, (ProgressBar)progressBar, (RecyclerView)recyclerViewPackages, (RelativeLayout)titleBar, (TextView)tvCurrentPoints, (TextView)tvTitle, (TextView)tvUsername, (TextView)tvVipExpire, (TextView)tvVipStatus);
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

      // Reached only after some lookup returned null. getResourceName gives the full name, for
      // example a string ending in :id/tv_vip_status when only that view is absent.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
