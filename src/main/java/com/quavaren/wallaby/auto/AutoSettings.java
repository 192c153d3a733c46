/*
 * Carries stream and podcast menu settings between Android components as a Parcel. PodcastMenuItem
 * nodes form a tree in which "menu" entries hold child items and all other entries count as
 * podcasts. Each writeToParcel must write fields in exactly the order its CREATOR reads them, and
 * a list is preceded by a count in which -1 means null, so a null list and an empty list stay
 * distinct after a round trip.
 */
package com.quavaren.wallaby.auto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AutoSettings implements Parcelable {

    /**
     * A null _type is not "menu", so an item with no type is treated as a podcast.
     */
    public static class PodcastMenuItem implements Parcelable {
        private String _type;
        private int _featureId;
        private String _name;
        private List<PodcastMenuItem> _podcastMenuItems;

        public boolean isPodcast() {
            return !"menu".equals(_type);
        }

        public int getFeatureId() {
            return _featureId;
        }

        public String getName() {
            return _name;
        }

        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }

        public static final Parcelable.Creator<PodcastMenuItem> CREATOR =
                new Parcelable.Creator<PodcastMenuItem>() {
            @Override
            public PodcastMenuItem createFromParcel(Parcel source) {
                PodcastMenuItem menuItem = new PodcastMenuItem();
                menuItem._type = source.readString();
                menuItem._featureId = source.readInt();
                menuItem._name = source.readString();

                // -1 leaves the list null; 0 gives an empty list.
                int count = source.readInt();
                if (count >= 0) {
                    menuItem._podcastMenuItems = new ArrayList<>(count);
                    // Recurses through the same CREATOR, so nested submenus load to any depth.
                    source.readTypedList(menuItem._podcastMenuItems, PodcastMenuItem.CREATOR);
                }
                return menuItem;
            }

            @Override
            public PodcastMenuItem[] newArray(int size) {
                return new PodcastMenuItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_type);
            dest.writeInt(_featureId);
            dest.writeString(_name);

            // -1 marks a null list
            if (_podcastMenuItems == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(_podcastMenuItems.size());
                // writeTypedList stores its own size ahead of the items, which readTypedList
                // consumes, so the count written above only marks null versus present.
                dest.writeTypedList(_podcastMenuItems);
            }
        }

        /**
         * Child lists are compared with List.equals, which calls this method on each element, so
         * whole subtrees are compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PodcastMenuItem that = (PodcastMenuItem) o;

            if (_featureId != that._featureId) return false;
            if (_type != null ? !_type.equals(that._type) : that._type != null) return false;
            if (_name != null ? !_name.equals(that._name) : that._name != null) return false;
            return _podcastMenuItems != null ? _podcastMenuItems.equals(that._podcastMenuItems) : that._podcastMenuItems == null;
        }

        /**
         * Uses the same fields as equals, recursing into children through the list's hashCode.
         */
        @Override
        public int hashCode() {
            int result = _type != null ? _type.hashCode() : 0;
            result = 31 * result + _featureId;
            result = 31 * result + (_name != null ? _name.hashCode() : 0);
            result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
            return result;
        }
    }

    private boolean _showStreams;
    private String _streamMenuName;

    /**
     * Only the strings "automatic" and "custom" have meaning here; any other value, or null, turns
     * podcasts off.
     */
    private String _showPodcastsMode;
    private String _podcastMenuName;
    private List<PodcastMenuItem>  _podcastMenuItems;

    public boolean showStreams() {
        return _showStreams;
    }

    public String getStreamMenuName() {
        return _streamMenuName;
    }

    /**
     * "automatic" shows podcasts regardless of items; "custom" shows them only when the item list
     * is non-null, so an empty custom list still returns true while a null one returns false.
     */
    public boolean showPodcasts() {
        return "automatic".equals(_showPodcastsMode) ||
                ("custom".equals(_showPodcastsMode) && _podcastMenuItems != null);
    }

    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    /**
     * True for "custom" even when showPodcasts is false because no items were loaded.
     */
    public boolean isCustomPodcastMode() {
        return "custom".equals(_showPodcastsMode);
    }

    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    public static final Parcelable.Creator<AutoSettings> CREATOR =
            new Parcelable.Creator<AutoSettings>() {
        @Override
        public AutoSettings createFromParcel(Parcel source) {
            AutoSettings settings = new AutoSettings();
            // Only exactly 1 reads as true, matching the 1/0 written below.
            settings._showStreams = (source.readInt() == 1);
            settings._streamMenuName = source.readString();
            settings._showPodcastsMode = source.readString();
            settings._podcastMenuName = source.readString();

            // -1 leaves the list null, which showPodcasts treats as no custom menu.
            int count = source.readInt();
            if (count >= 0) {
                settings._podcastMenuItems = new ArrayList<>(count);
                source.readTypedList(settings._podcastMenuItems, PodcastMenuItem.CREATOR);
            }
            return settings;
        }

        @Override
        public AutoSettings[] newArray(int size) {
            return new AutoSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel here stores the boolean as an int, 1 for true and 0 for false.
        dest.writeInt(_showStreams ? 1 : 0);
        dest.writeString(_streamMenuName);
        dest.writeString(_showPodcastsMode);
        dest.writeString(_podcastMenuName);

        // -1 marks a null list
        if (_podcastMenuItems == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(_podcastMenuItems.size());
            dest.writeTypedList(_podcastMenuItems);
        }
    }

    /**
     * Compares all five fields, including the full podcast item tree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoSettings that = (AutoSettings) o;

        if (_showStreams != that._showStreams) return false;
        if (_streamMenuName != null ? !_streamMenuName.equals(that._streamMenuName) : that._streamMenuName != null)
            return false;
        if (_showPodcastsMode != null ? !_showPodcastsMode.equals(that._showPodcastsMode) : that._showPodcastsMode != null)
            return false;
        if (_podcastMenuName != null ? !_podcastMenuName.equals(that._podcastMenuName) : that._podcastMenuName != null)
            return false;
        return _podcastMenuItems != null ? _podcastMenuItems.equals(that._podcastMenuItems) : that._podcastMenuItems == null;
    }

    /**
     * Built from the same fields as equals, in the same order.
     */
    @Override
    public int hashCode() {
        int result = _showStreams ? 1 : 0;
        result = 31 * result + (_streamMenuName != null ? _streamMenuName.hashCode() : 0);
        result = 31 * result + (_showPodcastsMode != null ? _showPodcastsMode.hashCode() : 0);
        result = 31 * result + (_podcastMenuName != null ? _podcastMenuName.hashCode() : 0);
        result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
        return result;
    }
}
