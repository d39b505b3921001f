/*
 * Wraps the fragment_mine layout so that callers reach its views through typed final fields
 * instead of repeated lookups by id. The two inflate methods build the view tree from the layout
 * resource and pass its root to bind. bind resolves every required child in a fixed order and
 * constructs the binding only when all of them are present; otherwise it throws, naming the first
 * id it could not find. Once built, the binding holds nothing but these view references, and
 * getRoot returns the ConstraintLayout that the caller places on screen.
 */
package com.zalletix.nom.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalletix.nom.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * that is what guarantees every field below refers to a view that exists in the bound tree.
 */
public final class FragmentMineBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout; bind casts the root to this type, so the layout's top element must be a
   * ConstraintLayout or a subclass.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerAdContainer;

  @NonNull
  public final ImageView btnSettings;

  @NonNull
  public final CardView cardBannerAd;

  @NonNull
  public final CardView cardCustomModules;

  @NonNull
  public final CardView cardFunctions;

  @NonNull
  public final CardView cardHistory;

  @NonNull
  public final CardView cardMemberCenter;

  @NonNull
  public final LinearLayout historyContainer;

  /**
   * Declared as the CircleImageView type from the de.hdodenhof library rather than plain
   * ImageView, so the element with id iv_avatar must be that class for the assignment in bind to
   * succeed without a ClassCastException.
   */
  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final ImageView ivMessageCenterIcon;

  @NonNull
  public final ImageView ivMyDownloadsIcon;

  @NonNull
  public final ImageView ivMyFavoritesIcon;

  @NonNull
  public final ImageView ivRequestVideoIcon;

  @NonNull
  public final ImageView ivSharePromotionIcon;

  @NonNull
  public final LinearLayout layoutCustomModulesContainer;

  @NonNull
  public final LinearLayout layoutFindVideo;

  @NonNull
  public final LinearLayout layoutFirstRow;

  @NonNull
  public final ConstraintLayout layoutMemberCenter;

  @NonNull
  public final LinearLayout layoutMessageCenter;

  @NonNull
  public final LinearLayout layoutMyCollection;

  @NonNull
  public final LinearLayout layoutMyDownloads;

  @NonNull
  public final LinearLayout layoutSharePromote;

  @NonNull
  public final ConstraintLayout layoutUserInfo;

  @NonNull
  public final FrameLayout mineFeedAdContainer;

  @NonNull
  public final LinearLayout mineFeedAdErrorLayout;

  @NonNull
  public final LinearLayout mineFeedAdLoadingLayout;

  @NonNull
  public final HorizontalScrollView scrollHistory;

  @NonNull
  public final TextView tvAdLoading;

  @NonNull
  public final TextView tvCustomModulesTitle;

  @NonNull
  public final TextView tvHistoryTitle;

  @NonNull
  public final TextView tvMemberButton;

  @NonNull
  public final TextView tvMemberDesc;

  @NonNull
  public final TextView tvMemberTitle;

  @NonNull
  public final TextView tvMessageBadge;

  @NonNull
  public final TextView tvMore;

  @NonNull
  public final TextView tvUsername;

  @NonNull
  public final TextView tvVipStatus;

  /**
   * Takes the root followed by one argument per view, in the same alphabetical order of field name
   * that bind passes them. Several parameters share a type, such as the five CardView and many
   * TextView arguments, so swapping two of them would still compile yet wire fields to the wrong
   * views.
   */
  private FragmentMineBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerAdContainer, @NonNull ImageView btnSettings,
      @NonNull CardView cardBannerAd, @NonNull CardView cardCustomModules,
      @NonNull CardView cardFunctions, @NonNull CardView cardHistory,
      @NonNull CardView cardMemberCenter, @NonNull LinearLayout historyContainer,
      @NonNull CircleImageView ivAvatar, @NonNull ImageView ivMessageCenterIcon,
      @NonNull ImageView ivMyDownloadsIcon, @NonNull ImageView ivMyFavoritesIcon,
      @NonNull ImageView ivRequestVideoIcon, @NonNull ImageView ivSharePromotionIcon,
      @NonNull LinearLayout layoutCustomModulesContainer, @NonNull LinearLayout layoutFindVideo,
      @NonNull LinearLayout layoutFirstRow, @NonNull ConstraintLayout layoutMemberCenter,
      @NonNull LinearLayout layoutMessageCenter, @NonNull LinearLayout layoutMyCollection,
      @NonNull LinearLayout layoutMyDownloads, @NonNull LinearLayout layoutSharePromote,
      @NonNull ConstraintLayout layoutUserInfo, @NonNull FrameLayout mineFeedAdContainer,
      @NonNull LinearLayout mineFeedAdErrorLayout, @NonNull LinearLayout mineFeedAdLoadingLayout,
      @NonNull HorizontalScrollView scrollHistory, @NonNull TextView tvAdLoading,
      @NonNull TextView tvCustomModulesTitle, @NonNull TextView tvHistoryTitle,
      @NonNull TextView tvMemberButton, @NonNull TextView tvMemberDesc,
      @NonNull TextView tvMemberTitle, @NonNull TextView tvMessageBadge, @NonNull TextView tvMore,
      @NonNull TextView tvUsername, @NonNull TextView tvVipStatus) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.btnSettings = btnSettings;
    this.cardBannerAd = cardBannerAd;
    this.cardCustomModules = cardCustomModules;
    this.cardFunctions = cardFunctions;
    this.cardHistory = cardHistory;
    this.cardMemberCenter = cardMemberCenter;
    this.historyContainer = historyContainer;
    this.ivAvatar = ivAvatar;
    this.ivMessageCenterIcon = ivMessageCenterIcon;
    this.ivMyDownloadsIcon = ivMyDownloadsIcon;
    this.ivMyFavoritesIcon = ivMyFavoritesIcon;
    this.ivRequestVideoIcon = ivRequestVideoIcon;
    this.ivSharePromotionIcon = ivSharePromotionIcon;
    this.layoutCustomModulesContainer = layoutCustomModulesContainer;
    this.layoutFindVideo = layoutFindVideo;
    this.layoutFirstRow = layoutFirstRow;
    this.layoutMemberCenter = layoutMemberCenter;
    this.layoutMessageCenter = layoutMessageCenter;
    this.layoutMyCollection = layoutMyCollection;
    this.layoutMyDownloads = layoutMyDownloads;
    this.layoutSharePromote = layoutSharePromote;
    this.layoutUserInfo = layoutUserInfo;
    this.mineFeedAdContainer = mineFeedAdContainer;
    this.mineFeedAdErrorLayout = mineFeedAdErrorLayout;
    this.mineFeedAdLoadingLayout = mineFeedAdLoadingLayout;
    this.scrollHistory = scrollHistory;
    this.tvAdLoading = tvAdLoading;
    this.tvCustomModulesTitle = tvCustomModulesTitle;
    this.tvHistoryTitle = tvHistoryTitle;
    this.tvMemberButton = tvMemberButton;
    this.tvMemberDesc = tvMemberDesc;
    this.tvMemberTitle = tvMemberTitle;
    this.tvMessageBadge = tvMessageBadge;
    this.tvMore = tvMore;
    this.tvUsername = tvUsername;
    this.tvVipStatus = tvVipStatus;
  }

  /**
   * Returns the same root instance on every call: the view handed to bind, whether or not it was
   * also added to a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Overload for when no parent is known; it delegates with a null parent and no attachment, so
   * the inflater builds no layout params for the root from any container.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since it is dereferenced
   * directly; a null parent with true fails with a NullPointerException before bind runs.
   */
  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root rather than the parent, which is
    // the view bind needs, while a non-null parent still lets the inflater build layout params
    // suited to that container.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    if (attachToParent) {
      // Attachment is done by hand after inflation so the view added to the parent is exactly the
      // root that is then bound.
      parent.addView(root);
    }
    // bind may still throw if the layout lacks a required id; by then the root has already been
    // added to parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Accepts any already-inflated view whose tree matches fragment_mine, not only one produced by
   * inflate above; the view must be a ConstraintLayout or the final cast fails.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block gives every lookup a single failure exit. A break jumps past the
    // constructor call to the error code below; reaching the end of the lookups means every view
    // was found, and the method returns from inside the block.
    missingId: {
      // id is assigned before each lookup and left untouched on break, so after leaving the block
      // it still holds the resource id of the view that was missing.
      id = R.id.banner_ad_container;
      // ViewBindings.findChildViewById looks beneath rootView and returns null when no view has
      // this id. Its generic result is assigned straight to the declared type, so a view of a
      // different class under this id fails with ClassCastException rather than counting as
      // missing.
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      // Checks run in this fixed order and stop at the first null, so when several ids are absent
      // only the first in the sequence is reported; if banner_ad_container is missing, nothing
      // after it is looked up.
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.card_banner_ad;
      CardView cardBannerAd = ViewBindings.findChildViewById(rootView, id);
      if (cardBannerAd == null) {
        break missingId;
      }

      id = R.id.card_custom_modules;
      CardView cardCustomModules = ViewBindings.findChildViewById(rootView, id);
      if (cardCustomModules == null) {
        break missingId;
      }

      id = R.id.card_functions;
      CardView cardFunctions = ViewBindings.findChildViewById(rootView, id);
      if (cardFunctions == null) {
        break missingId;
      }

      id = R.id.card_history;
      CardView cardHistory = ViewBindings.findChildViewById(rootView, id);
      if (cardHistory == null) {
        break missingId;
      }

      id = R.id.card_member_center;
      CardView cardMemberCenter = ViewBindings.findChildViewById(rootView, id);
      if (cardMemberCenter == null) {
        break missingId;
      }

      id = R.id.history_container;
      LinearLayout historyContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyContainer == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      CircleImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_message_center_icon;
      ImageView ivMessageCenterIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMessageCenterIcon == null) {
        break missingId;
      }

      id = R.id.iv_my_downloads_icon;
      ImageView ivMyDownloadsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMyDownloadsIcon == null) {
        break missingId;
      }

      id = R.id.iv_my_favorites_icon;
      ImageView ivMyFavoritesIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMyFavoritesIcon == null) {
        break missingId;
      }

      id = R.id.iv_request_video_icon;
      ImageView ivRequestVideoIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRequestVideoIcon == null) {
        break missingId;
      }

      id = R.id.iv_share_promotion_icon;
      ImageView ivSharePromotionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSharePromotionIcon == null) {
        break missingId;
      }

      id = R.id.layout_custom_modules_container;
      LinearLayout layoutCustomModulesContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomModulesContainer == null) {
        break missingId;
      }

      id = R.id.layout_find_video;
      LinearLayout layoutFindVideo = ViewBindings.findChildViewById(rootView, id);
      if (layoutFindVideo == null) {
        break missingId;
      }

      id = R.id.layout_first_row;
      LinearLayout layoutFirstRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutFirstRow == null) {
        break missingId;
      }

      id = R.id.layout_member_center;
      ConstraintLayout layoutMemberCenter = ViewBindings.findChildViewById(rootView, id);
      if (layoutMemberCenter == null) {
        break missingId;
      }

      id = R.id.layout_message_center;
      LinearLayout layoutMessageCenter = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessageCenter == null) {
        break missingId;
      }

      id = R.id.layout_my_collection;
      LinearLayout layoutMyCollection = ViewBindings.findChildViewById(rootView, id);
      if (layoutMyCollection == null) {
        break missingId;
      }

      id = R.id.layout_my_downloads;
      LinearLayout layoutMyDownloads = ViewBindings.findChildViewById(rootView, id);
      if (layoutMyDownloads == null) {
        break missingId;
      }

      id = R.id.layout_share_promote;
      LinearLayout layoutSharePromote = ViewBindings.findChildViewById(rootView, id);
      if (layoutSharePromote == null) {
        break missingId;
      }

      id = R.id.layout_user_info;
      ConstraintLayout layoutUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutUserInfo == null) {
        break missingId;
      }

      id = R.id.mine_feed_ad_container;
      FrameLayout mineFeedAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (mineFeedAdContainer == null) {
        break missingId;
      }

      id = R.id.mine_feed_ad_error_layout;
      LinearLayout mineFeedAdErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (mineFeedAdErrorLayout == null) {
        break missingId;
      }

      id = R.id.mine_feed_ad_loading_layout;
      LinearLayout mineFeedAdLoadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (mineFeedAdLoadingLayout == null) {
        break missingId;
      }

      id = R.id.scroll_history;
      HorizontalScrollView scrollHistory = ViewBindings.findChildViewById(rootView, id);
      if (scrollHistory == null) {
        break missingId;
      }

      id = R.id.tv_ad_loading;
      TextView tvAdLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvAdLoading == null) {
        break missingId;
      }

      id = R.id.tv_custom_modules_title;
      TextView tvCustomModulesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomModulesTitle == null) {
        break missingId;
      }

      id = R.id.tv_history_title;
      TextView tvHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTitle == null) {
        break missingId;
      }

      id = R.id.tv_member_button;
      TextView tvMemberButton = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberButton == null) {
        break missingId;
      }

      id = R.id.tv_member_desc;
      TextView tvMemberDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberDesc == null) {
        break missingId;
      }

      id = R.id.tv_member_title;
      TextView tvMemberTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberTitle == null) {
        break missingId;
      }

      id = R.id.tv_message_badge;
      TextView tvMessageBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageBadge == null) {
        break missingId;
      }

      id = R.id.tv_more;
      TextView tvMore = ViewBindings.findChildViewById(rootView, id);
      if (tvMore == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // Last of the thirty-seven required lookups; passing it means every child view has been
      // resolved and none is null.
      id = R.id.tv_vip_status;
      TextView tvVipStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVipStatus == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a layout missing a child reports the
      // missing id even if its root is also the wrong type.
      return new FragmentMineBinding((ConstraintLayout) rootView, bannerAdContainer, btnSettings,
          cardBannerAd, cardCustomModules, cardFunctions, cardHistory, cardMemberCenter,
          historyContainer, ivAvatar, ivMessageCenterIcon, ivMyDownloadsIcon, ivMyFavoritesIcon,
          ivRequestVideoIcon, ivSharePromotionIcon, layoutCustomModulesContainer, layoutFindVideo,
          layoutFirstRow, layoutMemberCenter, layoutMessageCenter, layoutMyCollection,
          layoutMyDownloads, layoutSharePromote, layoutUserInfo, mineFeedAdContainer,
          mineFeedAdErrorLayout, mineFeedAdLoadingLayout, scrollHistory, tvAdLoading,
          tvCustomModulesTitle, tvHistoryTitle, tvMemberButton, tvMemberDesc, tvMemberTitle,
          tvMessageBadge, tvMore, tvUsername, tvVipStatus);
    }
    // A local String may reuse the label's name because Java keeps labels in a separate namespace.
    // getResourceName turns the numeric id into its full name, such as
    // com.zalletix.nom:id/banner_ad_container, and throws Resources.NotFoundException if these
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException whose message ends with the resource name
    // resolved above, so the log shows which view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
