/*
 * Shows the items of one button container feature either as a list or as a grid of tiles, with two
 * toggle buttons that switch between them using a flip animation on API 11 and later. newInstance
 * packs the container and its items into the fragment arguments. onAttach unpacks them and derives
 * pixel sizes. onCreateView binds the views, builds one adapter per enabled mode and shows the
 * starting mode. Each adapter's getView inflates or reuses a row, and a holder cached in the row's
 * tag applies the feature's colors, gravity and sizes once per row view. A tapped item is logged,
 * then either handles its own selection or has its content fragment shown through the host
 * activity, which must supply image loading, feature support and event tracking.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Also the click listener for both adapter views. onItemClick maps a position straight into
 * _contents, so both adapters must hold that list in the same order, which setData keeps.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {
    static class ListHolder {
        /**
         * Returns the holder already stored in the row's tag, or builds one, which styles the row
         * and tags it. Styling thus runs once per inflated row, not once per bind. Every argument
         * comes from fragment state fixed for the adapter's lifetime, so a reused row never needs
         * restyling.
         */
        public static ListHolder get(View view,
                                     ButtonContainer feature,
                                     boolean hasImage,
                                     int textMargin,
                                     int rowHeight,
                                     int gradientPadding) {
            if (view.getTag() instanceof ListHolder) {
                return (ListHolder) view.getTag();
            } else {
                return new ListHolder(view, feature, hasImage, textMargin, rowHeight, gradientPadding);
            }
        }

        NetworkImageView image;
        TextView text;

        private ListHolder(View convertView,
                           ButtonContainer feature,
                           boolean hasImage,
                           int textMargin,
                           int rowHeight,
                           int gradientPadding) {
            inject(this, convertView);

            FeatureColors colors = feature.getColors();
            ButtonContainer.ListViewSettings settings = feature.getListViewSettings();
            Drawable background;
            if (settings.hasText) {
                ColorStateList normalState = FeatureColors.createColorStateList(colors.getButtonNormal(),
                        colors.getButtonNormal(),
                        colors.getButtonPressed(),
                        colors.getButtonSelected());
                text.setTextColor(normalState);

                ButtonContainer.Position textPosition = settings.textPosition;
                // LEFT keeps the layout's own gravity. CENTER gives
                // CENTER_VERTICAL|CENTER_HORIZONTAL, and any other position gives
                // CENTER_VERTICAL|RIGHT.
                if (textPosition != ButtonContainer.Position.LEFT) {
                    int gravity = Gravity.CENTER_VERTICAL;
                    if (textPosition == ButtonContainer.Position.CENTER) {
                        gravity |= Gravity.CENTER_HORIZONTAL;
                    } else {
                        gravity |= Gravity.RIGHT;
                    }
                    text.setGravity(gravity);
                }
                // A zero row height skips every sizing step in this constructor, leaving the
                // layout's own sizes.
                if (rowHeight != 0) {
                    text.setMinimumHeight(rowHeight);
                }
            } else {
                text.setVisibility(View.GONE);
            }
            if (hasImage) {
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                // Only a text view that already has a background gets tinted. With the gradient
                // option that background is first swapped for the gradient drawable and the top
                // padding becomes gradientPadding, so the multiply filter lands on whichever
                // drawable ends up in place.
                background = text.getBackground();
                if (background != null) {
                    if (feature.isOverlayGradient()) {
                        text.setBackgroundResource(R.drawable.background_overlay_gradient);
                        background = text.getBackground();
                        text.setPadding(text.getPaddingLeft(), gradientPadding, text.getPaddingRight(), text.getPaddingBottom());
                    }
                    background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
                }
                if (rowHeight != 0) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.height = rowHeight;
                    // Width is set only when the image's parent is a LinearLayout, which makes the
                    // image a rowHeight square. In any other parent only the height changes.
                    if (params instanceof LinearLayout.LayoutParams) {
                        params.width = rowHeight;
                    }
                    image.setLayoutParams(params);
                }
            } else {
                image.setVisibility(View.GONE);
                // With the image gone, the text's left margin becomes textMargin. The cast
                // requires the text's parent to be a LinearLayout in the layout used without
                // images.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.leftMargin = textMargin;
                text.setLayoutParams(params);
            }
            if (rowHeight != 0) {
                convertView.setMinimumHeight(rowHeight);
            }
            // Tagging last means get returns this holder on the next bind instead of styling the
            // row again.
            convertView.setTag(this);
        }

        // Binds the holder's views from the item layout
        public static void inject(ListHolder holder, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
            holder.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
        }
    }

    /**
     * Uses the same tag caching as ListHolder, but for grid tiles. imageSize fixes the image
     * height once, when the tile is first styled.
     */
    static class GridHolder {
        public static GridHolder get(View view, ButtonContainer feature, int imageSize) {
            if (view.getTag() instanceof GridHolder) {
                return (GridHolder) view.getTag();
            } else {
                return new GridHolder(view, feature, imageSize);
            }
        }


        TextView text;
        TextView gridText;
        NetworkImageView image;

        private GridHolder(View convertView, ButtonContainer feature, int imageSize) {
            inject(this, convertView);

            FeatureColors colors = feature.getColors();
            ButtonContainer.TileViewSettings settings = feature.getTileViewSettings();

            int foreground = colors.getForeground();
            // gridText is tinted in every mode, since it carries the name both in the no-image
            // mode and for items that lack an image.
            gridText.setTextColor(foreground);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
            layoutParams.height = imageSize;

            if (settings.hasImage) {
                if (settings.hasText) {
                    text.setTextColor(foreground);
                    ButtonContainer.Position textPosition = settings.textPosition;
                    if (textPosition != ButtonContainer.Position.LEFT) {
                        int gravity = Gravity.CENTER_VERTICAL;
                        if (textPosition == ButtonContainer.Position.CENTER) {
                            gravity |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            gravity |= Gravity.RIGHT;
                        }
                        text.setGravity(gravity);
                    }

                } else {
                    // Image-only tiles hide the caption row, center gridText and zero the image
                    // margins, so the picture fills the tile.
                    text.setVisibility(View.GONE);
                    gridText.setGravity(Gravity.CENTER);
                    layoutParams.setMargins(0, 0, 0, 0);
                }
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            } else {
                // Without images, each tile shows the default square drawable tinted with the
                // foreground color. The bottom margin is made equal to the top margin. The name
                // goes in gridText, using the same gravity rule as the list.
                image.setDefaultImageResId(R.drawable.square);
                image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
                layoutParams.bottomMargin = layoutParams.topMargin;
                text.setVisibility(View.GONE);
                ButtonContainer.Position textPosition = settings.textPosition;
                if (textPosition != ButtonContainer.Position.LEFT) {
                    int gravity = Gravity.CENTER_VERTICAL;
                    if (textPosition == ButtonContainer.Position.CENTER) {
                        gravity |= Gravity.CENTER_HORIZONTAL;
                    } else {
                        gravity |= Gravity.RIGHT;
                    }
                    gridText.setGravity(gravity);
                }
            }
            // Reapplied so the height and margin changes above take effect.
            image.setLayoutParams(layoutParams);
            convertView.setTag(this);
        }

        // Binds the holder's views from the grid item layout
        public static void inject(GridHolder holder, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.text = (TextView) finder.findRequiredView(source, R.id.buttonItemText, "field 'text'");
            holder.gridText = (TextView) finder.findRequiredView(source, R.id.buttonGridItemText, "field 'gridText'");
            holder.image = (NetworkImageView) finder.findRequiredView(source, R.id.buttonItemImage, "field 'image'");
        }
    }

    /**
     * An inner class, so it can read the fragment's _feature, sizes and image loader. It must be
     * built after onAttach has filled them and while the fragment is attached, since getActivity
     * supplies the context.
     */
    private class FeatureListAdapter extends ArrayAdapter<Feature> {
        private final boolean _loadImages;
        private final int _layoutResourceId;
        private final LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Picks the row layout once from the list settings. A CENTER image gives the center layout
         * and RIGHT gives the right layout. Any other position, or no image at all, gives the left
         * layout.
         */
        public FeatureListAdapter() {
            super(getActivity(), 0);
            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            if (settings.hasImage) {
                _loadImages = true;
                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                } else {
                    _layoutResourceId = settings.imagePosition == ButtonContainer.Position.RIGHT ? R.layout.button_right_list_item : R.layout.button_left_list_item;
                }
            } else {
                _loadImages = false;
                _layoutResourceId = R.layout.button_left_list_item;
            }
        }

        @TargetApi(11)
        public void setData(List<Feature> data) {
            clear();
            if (data != null) {
                if (Build.VERSION.SDK_INT >= 11) {
                    addAll(data);
                } else {
                    for (Feature item : data) {
                        add(item);
                    }
                }
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(_layoutResourceId, parent, false);
            }

            // Passing _loadImages as hasImage keeps the holder's image branch consistent with the
            // layout chosen in the constructor.
            ListHolder holder = ListHolder.get(convertView, _feature, _loadImages, _textMargin, _rowHeight,
                    _gradientPadding);
            Feature item = getItem(position);
            if (_loadImages) {
                // NetworkImageView fetches the picture through the host's shared loader. Rebinding
                // a recycled row with another URL switches the view to that image.
                holder.image.setImageUrl(item.getImage(), _imageLoader);
            } else {
                holder.image.setImageDrawable(null);
            }
            holder.text.setText(item.getName());

            return convertView;
        }
    }

    /**
     * _imageSize is read in getView, not in this constructor. So the value onCreateView sets after
     * building this adapter still reaches tiles styled later.
     */
    private class FeatureGridAdapter extends ArrayAdapter<Feature> {
        private final LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final ButtonContainer.TileViewSettings _settings;

        public FeatureGridAdapter() {
            super(getActivity(), 0);
            _settings = _feature.getTileViewSettings();
        }

        @TargetApi(11)
        public void setData(List<Feature> data) {
            clear();
            if (data != null) {
                if (Build.VERSION.SDK_INT >= 11) {
                    addAll(data);
                } else {
                    for (Feature item : data) {
                        add(item);
                    }
                }
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.button_grid_item, parent, false);
            }

            GridHolder holder = GridHolder.get(convertView, _feature, _imageSize);
            Feature item = getItem(position);
            // Mirrors GridHolder's branches. With images and captions, the name goes in text. With
            // images only, gridText carries the name only for items lacking an image URL.
            if (_settings.hasImage) {
                if (_settings.hasText) {
                    holder.text.setText(item.getName());
                } else {
                    // A recycled tile drops the caption of an earlier item without an image.
                    holder.gridText.setText(TextUtils.isEmpty(item.getImage()) ? item.getName() : null);
                }
                // An item without a URL gets a cleared drawable, so a reused tile does not keep
                // the previous item's picture.
                if (TextUtils.isEmpty(item.getImage())) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(item.getImage(), _imageLoader);
                }
            } else {
                holder.gridText.setText(item.getName()); // Only display name in grid if no image
            }

            return convertView;
        }
    }

    /**
     * onAttach reads both keys back from the arguments, so the fragment must be created through
     * this method. A bare constructor leaves it without the feature it needs.
     */
    public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> contents) {
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle args = new Bundle(2);

        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Bound by inject in onCreateView and nulled by reset in onDestroyView, so these are only
     * valid between those two calls.
     */
    View _titleContainer;
    ColorableImageButton _listButton;
    TextView _title;
    ListView _listView;
    GridView _gridView;
    ColorableImageButton _tileButton;

    /**
     * Runs the delayed reveals posted when a flip starts. onDestroyView clears everything pending
     * on it.
     */
    private final Handler _handler = new Handler();

    private ImageLoader _imageLoader;
    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;
    private ButtonContainer _feature;
    private List<Feature> _contents;
    /**
     * Pixel sizes derived in onAttach, except _imageSize, which depends on the container width and
     * is set in onCreateView.
     */
    private int _textMargin;
    private int _imageMargin;
    private int _imageSize;
    private int _rowHeight;
    private int _gradientPadding;

    /**
     * All four flip animators stay null below API 11. toggleViews and onDestroyView test
     * _flipRightOut to tell whether they exist.
     */
    @TargetApi(11)
    private Animator _flipLeftIn;
    @TargetApi(11)
    private Animator _flipLeftOut;
    @TargetApi(11)
    private Animator _flipRightIn;
    @TargetApi(11)
    private Animator _flipRightOut;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement all three interfaces. Any failed cast is rethrown with
        // one message naming them all.
        try {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + FeatureSupportInterface.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + EventTrackerInterface.class.getSimpleName());
        }

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);
        _imageMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_grid_margin);
        // The row height is scaled by screen density and rounded to pixels. For example, 45 at
        // density 1.5 gives 67.5 + 0.5 = 68.0, which casts to 68. A result of 0 turns off row
        // sizing in the holders.
        _rowHeight = (int) (_feature.getRowHeight() * getResources().getDisplayMetrics().density + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Returning true claims every touch that no child takes, so none falls through to views
        // lying behind this layout. performClick on release keeps the root's click handling
        // consistent for accessibility.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //noinspection WrongConstant
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        inject(this, view);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        // The toggle buttons appear only when both modes exist. With a single mode, that mode is
        // shown without any way to switch.
        if (_feature.hasListView() && _feature.hasTileView()) {
            _listButton.setColors(colors);
            _tileButton.setColors(colors);
        } else {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        if (_feature.showTitle()) {
            _title.setText(_feature.getName());
            _title.setTextColor(colors.getForeground());
        } else if (_listButton.getVisibility() == View.GONE) {
            _titleContainer.setVisibility(View.GONE);
        }

        if (_feature.hasListView()) {
            FeatureListAdapter listAdapter = new FeatureListAdapter();
            listAdapter.setData(_contents);
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(listAdapter);

            ButtonContainer.ListViewSettings listSettings = _feature.getListViewSettings();
            // Center-image lists get no divider. Other lists get a foreground-colored divider
            // built for the image side, where any non-LEFT image maps to RIGHT because CENTER was
            // handled first.
            if (listSettings.hasImage && listSettings.imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition imagePosition;
                if (!listSettings.hasImage) {
                    imagePosition = FeatureColors.ImagePosition.NONE;
                } else {
                    imagePosition = listSettings.imagePosition == ButtonContainer.Position.LEFT ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.RIGHT;
                }
                Resources resources = getResources();
                Drawable divider = FeatureColors.createDividerDrawable(resources, colors.getForeground(), imagePosition);
                _listView.setDivider(divider);
                _listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
            }
        }

        if (_feature.hasTileView()) {
            FeatureGridAdapter gridAdapter = new FeatureGridAdapter();
            gridAdapter.setData(_contents);
            _gridView.setOnItemClickListener(this);
            _gridView.setAdapter(gridAdapter);
        }

        // Sets the starting mode and the button states without animating. The animators are not
        // built yet at this point.
        toggleViews(_feature.isListViewDefault(), false);

        // Tiles take a third of the container width, minus a margin on each side when captions
        // show. For example, 1080 px with a 16 px margin gives 360 - 32 = 328.
        _imageSize = container.getWidth() / 3;
        if (_feature.hasTileView() && _feature.getTileViewSettings().hasText) {
            _imageSize -= _imageMargin * 2;
        }

        // Built after inject, so the animators target the views just bound.
        initializeAnimators();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A flip still running, and its pending reveal, would reach the views cleared below.
        if (_flipRightOut != null) {
            _flipLeftIn.cancel();
            _flipLeftOut.cancel();
            _flipRightIn.cancel();
            _flipRightOut.cancel();
        }
        _handler.removeCallbacksAndMessages(null);
        // reset must come after the cancels. Cancelling a running out-flip still calls its
        // onAnimationEnd, which sets visibility on its view.
        reset(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes _contents directly. This matches both adapters, because each was filled
        // from this list in order.
        Feature selection = _contents.get(position);
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, selection.getName());
        // EXTERNAL items handle selection themselves. Every other display type is shown as a
        // content fragment through the host, passing this container and the display type along.
        if (selection.getDetailDisplayType() == Feature.DetailDisplayType.EXTERNAL) {
            selection.onSelected(getActivity(), _featureSupport);
        } else {
            _featureSupport.showFeatureContentFragment(_feature, selection.getDetailDisplayType(),
                    selection.fragmentForContainer(getActivity(), _featureSupport, false));
        }

    }

    public void onListButtonClick(View button) {
        // A tap on the mode already selected is ignored, so the flip is not replayed.
        if (!button.isSelected()) {
            toggleViews(true, true);
        }
    }

    public void onTileButtonClick(View button) {
        if (!button.isSelected()) {
            toggleViews(false, true);
        }
    }

    @TargetApi(11)
    private void toggleViews(boolean showList, boolean animate) {
        if (showList) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            // Swaps visibility at once when not animating or when no animators exist below API 11.
            // INVISIBLE keeps the hidden view's layout space.
            if (!animate || _flipRightOut == null) {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            } else {
                _flipRightOut.start();
                _flipRightIn.start();
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (!animate || _flipRightOut == null) {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            } else {
                _flipLeftOut.start();
                _flipLeftIn.start();
            }
        }
    }

    @TargetApi(11)
    private void initializeAnimators() {
        // Below HONEYCOMB every animator stays null, and toggleViews falls back to swapping
        // visibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // Flip-left brings the grid in and takes the list out, and flip-right does the reverse.
        // Each in-animator reveals its target through the handler after it starts, and each
        // out-animator hides its target when it ends.
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _gridView.setVisibility(View.VISIBLE);
                    }
                }, 10); // Show the view shortly after the animation starts
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The list is hidden only at the end, so it stays visible for the whole outgoing
                // flip.
                _listView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _listView.setVisibility(View.VISIBLE);
                    }
                }, 10); // Show the view shortly after the animation starts
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The grid is hidden only at the end, so it stays visible while it flips out.
                _gridView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    // Binds the fragment's views and button click handlers
    public static void inject(final ButtonContainerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        // Each lookup throws if the id is missing from the inflated layout. The description string
        // names the field for that error.
        target._titleContainer = finder.findRequiredView(source, R.id.buttonContainerTitleContainer,
                "field '_titleContainer'");
        View listButton = finder.findRequiredView(source, R.id.buttonContainerListButton,
                "field '_listButton' and method 'onListButtonClick'");
        target._listButton = (ColorableImageButton) listButton;
        // Both buttons route to the fragment's handlers, which ignore a button that is already
        // selected.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onListButtonClick(v);
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.buttonContainerTitle, "field '_title'");
        target._listView = (ListView) finder.findRequiredView(source, R.id.buttonContainerListView, "field '_listView'");
        target._gridView = (GridView) finder.findRequiredView(source, R.id.buttonContainerGridView, "field '_gridView'");
        View tileButton = finder.findRequiredView(source, R.id.buttonContainerTileButton,
                "field '_tileButton' and method 'onTileButtonClick'");
        target._tileButton = (ColorableImageButton) tileButton;
        tileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onTileButtonClick(v);
            }
        });
    }

    /**
     * Nulls every view field that inject sets, so the fragment holds no views from a destroyed
     * layout until the next onCreateView binds new ones.
     */
    public static void reset(ButtonContainerFragment target) {
        target._titleContainer = null;
        target._listButton = null;
        target._title = null;
        target._listView = null;
        target._gridView = null;
        target._tileButton = null;
    }
}
