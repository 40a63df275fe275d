/*
 * Gives typed, final references to the views of the home_fragment layout, plus a bindable
 * HomeModel and FragmentActivity. Instances come from the static inflate methods, which inflate
 * R.layout.home_fragment through ViewDataBinding.inflateInternal, or from bind, which attaches to
 * a view already inflated from that layout; the overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). setModel and setActivity are abstract, so a concrete
 * subclass decides how the two variables are stored and pushed into the views, and the getters
 * return whatever was last stored.
 */
package com.fenledex.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.fenledex.vpn.R;
import com.fenledex.vpn.ui.adview.MyLLAddViewOnLayoutView;
import com.fenledex.vpn.ui.view.RippleBackground;
import com.fenledex.vpn.ui.view.UBFullScreenNavigationView;
import com.fenledex.vpn.viewmodel.HomeModel;

public abstract class HomeFragmentBinding extends ViewDataBinding {
  /**
   * Every view field is final and assigned once in the constructor, so a binding keeps the same
   * view instances for its whole life.
   */
  @NonNull
  public final Button btnMainConnect;

  @NonNull
  public final ConstraintLayout clRoot;

  @NonNull
  public final ConstraintLayout clTopBar;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout flSub;

  @NonNull
  public final ImageView ivCityIcon;

  /**
   * Declared as ImageButton, unlike the other iv fields, which are ImageView.
   */
  @NonNull
  public final ImageButton ivMainConnect;

  @NonNull
  public final ImageView ivMainConnectIcon;

  @NonNull
  public final ImageView ivMainConnectIconBottom;

  @NonNull
  public final ImageView ivMainConnectIconTop;

  @NonNull
  public final ImageView ivMainDark;

  @NonNull
  public final ImageView ivMainFeedback;

  @NonNull
  public final ImageView ivMainLocal;

  @NonNull
  public final ImageView ivMainMenu;

  @NonNull
  public final ImageView ivMainVip;

  @NonNull
  public final ImageView ivVipBottom;

  @NonNull
  public final LinearLayout llAdview;

  /**
   * Field prefixes do not fix the type: llAdviewGroup is a CardView and llAdviewNative a
   * MyLLAddViewOnLayoutView, not LinearLayout.
   */
  @NonNull
  public final CardView llAdviewGroup;

  @NonNull
  public final MyLLAddViewOnLayoutView llAdviewNative;

  @NonNull
  public final LinearLayout llChangeProxy;

  @NonNull
  public final LinearLayout llLayout;

  @NonNull
  public final UBFullScreenNavigationView navigationView;

  @NonNull
  public final RippleBackground rbAmi;

  @NonNull
  public final RelativeLayout rlMainChoice;

  /**
   * A FrameLayout despite the rl prefix, while rlMainChoice and rlUdp2 are RelativeLayout.
   */
  @NonNull
  public final FrameLayout rlMainConnect;

  @NonNull
  public final RelativeLayout rlUdp2;

  @NonNull
  public final TextView tvAuto;

  @NonNull
  public final TextView tvCity;

  @NonNull
  public final TextView tvConnectMessage;

  @NonNull
  public final TextView tvConnectTime;

  @NonNull
  public final TextView tvIke;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvSub;

  @NonNull
  public final TextView tvTcp;

  @NonNull
  public final TextView tvUdp1;

  @NonNull
  public final TextView tvUdp2;

  @NonNull
  public final TextView tvUdp2Tip;

  @NonNull
  public final TextView tvVip;

  @Bindable
  protected HomeModel mModel;

  @Bindable
  protected FragmentActivity mActivity;

  /**
   * Each argument is stored in the field of the same name, so callers must pass views in exactly
   * this order; _localFieldCount goes to ViewDataBinding as the number of observed local fields.
   */
  protected HomeFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnMainConnect, ConstraintLayout clRoot, ConstraintLayout clTopBar,
      DrawerLayout drawerLayout, FrameLayout flSub, ImageView ivCityIcon,
      ImageButton ivMainConnect, ImageView ivMainConnectIcon, ImageView ivMainConnectIconBottom,
      ImageView ivMainConnectIconTop, ImageView ivMainDark, ImageView ivMainFeedback,
      ImageView ivMainLocal, ImageView ivMainMenu, ImageView ivMainVip, ImageView ivVipBottom,
      LinearLayout llAdview, CardView llAdviewGroup, MyLLAddViewOnLayoutView llAdviewNative,
      LinearLayout llChangeProxy, LinearLayout llLayout, UBFullScreenNavigationView navigationView,
      RippleBackground rbAmi, RelativeLayout rlMainChoice, FrameLayout rlMainConnect,
      RelativeLayout rlUdp2, TextView tvAuto, TextView tvCity, TextView tvConnectMessage,
      TextView tvConnectTime, TextView tvIke, TextView tvMessage, TextView tvSub, TextView tvTcp,
      TextView tvUdp1, TextView tvUdp2, TextView tvUdp2Tip, TextView tvVip) {
    // The super call comes first, as Java requires, so the base binding is set up before any view
    // field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnMainConnect = btnMainConnect;
    this.clRoot = clRoot;
    this.clTopBar = clTopBar;
    this.drawerLayout = drawerLayout;
    this.flSub = flSub;
    this.ivCityIcon = ivCityIcon;
    this.ivMainConnect = ivMainConnect;
    this.ivMainConnectIcon = ivMainConnectIcon;
    this.ivMainConnectIconBottom = ivMainConnectIconBottom;
    this.ivMainConnectIconTop = ivMainConnectIconTop;
    this.ivMainDark = ivMainDark;
    this.ivMainFeedback = ivMainFeedback;
    this.ivMainLocal = ivMainLocal;
    this.ivMainMenu = ivMainMenu;
    this.ivMainVip = ivMainVip;
    this.ivVipBottom = ivVipBottom;
    this.llAdview = llAdview;
    this.llAdviewGroup = llAdviewGroup;
    this.llAdviewNative = llAdviewNative;
    this.llChangeProxy = llChangeProxy;
    this.llLayout = llLayout;
    this.navigationView = navigationView;
    this.rbAmi = rbAmi;
    this.rlMainChoice = rlMainChoice;
    this.rlMainConnect = rlMainConnect;
    this.rlUdp2 = rlUdp2;
    this.tvAuto = tvAuto;
    this.tvCity = tvCity;
    this.tvConnectMessage = tvConnectMessage;
    this.tvConnectTime = tvConnectTime;
    this.tvIke = tvIke;
    this.tvMessage = tvMessage;
    this.tvSub = tvSub;
    this.tvTcp = tvTcp;
    this.tvUdp1 = tvUdp1;
    this.tvUdp2 = tvUdp2;
    this.tvUdp2Tip = tvUdp2Tip;
    this.tvVip = tvVip;
  }

  public abstract void setModel(@Nullable HomeModel model);

  /**
   * Null until a model has been stored in mModel.
   */
  @Nullable
  public HomeModel getModel() {
    return mModel;
  }

  public abstract void setActivity(@Nullable FragmentActivity activity);

  @Nullable
  public FragmentActivity getActivity() {
    return mActivity;
  }

  /**
   * Same as the four-argument overload with the default component; attachToRoot decides whether
   * the inflated root is added to root or root only supplies layout parameters.
   */
  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.home_fragment and returns the binding typed as
    // HomeFragmentBinding.
    return ViewDataBinding.<HomeFragmentBinding>inflateInternal(inflater, R.layout.home_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and attachToRoot false, so the returned root view is detached and the
   * caller must add it to a container.
   */
  @NonNull
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root means no parent layout parameters are applied to the inflated view.
    return ViewDataBinding.<HomeFragmentBinding>inflateInternal(inflater, R.layout.home_fragment, null, false, component);
  }

  /**
   * For a view already inflated from home_fragment; binds it with the default component instead of
   * inflating again.
   */
  public static HomeFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HomeFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The result of the base bind for R.layout.home_fragment is cast to this type.
    return (HomeFragmentBinding)bind(component, view, R.layout.home_fragment);
  }
}
