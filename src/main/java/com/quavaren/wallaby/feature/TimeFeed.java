/*
 * Turns a configured XML schedule feed into a list of timed items and picks the fragment that
 * shows it. The constructor reads every setting once from the JSON settings. createXmlItemHandler
 * turns the configured tags into the value identifiers the XML parser collects, and getFeedRequest
 * wraps that handler in a TimeFeedRequest. When the response arrives, the request builds date
 * formats and parses each item's start and stop times. It then places those times on a date
 * according to the day code and trims the list around today or around the current item, using the
 * before and after limits.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    /**
     * Indexed by the absolute value of a numeric zone when the zone flag in timezone_format is
     * set. Values 0 to 3 pick these zones in order; larger values leave the formats' zone
     * unchanged.
     */
    private static final TimeZone[] ETM_TIME_ZONES = new TimeZone[]{
            TimeZone.getTimeZone("US/Eastern"),
            TimeZone.getTimeZone("US/Central"),
            TimeZone.getTimeZone("US/Mountain"),
            TimeZone.getTimeZone("US/Pacific")
    };

    private String _feed;
    private int _scheduleDisplayType;
    private DetailDisplayType _contentDisplayType;
    private boolean _hasShare;
    private boolean _hasFavorite;
    private int _imageType;
    private boolean _isImageSquare;
    private boolean _isImageScaleFill;
    private String _defaultImage;
    /**
     * With _limitAfter, bounds the returned list. It counts days when _isLimitByDay is set and
     * otherwise counts items around the selected current one; 0 leaves that side whole.
     */
    private int _limitBefore;
    private int _limitAfter;
    private boolean _isLimitByDay;
    private boolean _isTimeZoneByItem;
    /**
     * A fixed zone for every item; when non-empty it takes precedence over the per-item
     * _timeZoneTag.
     */
    private String _timeZoneValue;
    /**
     * When set, zone values are numbers indexing ETM_TIME_ZONES instead of text appended to the
     * time strings.
     */
    private boolean _isTimeZoneEtmValue;
    private XmlTagSettings _timeZoneTag;
    /**
     * Chooses how times are placed on a date: 0 today, 2 the next matching weekday, 3 and 5 a date
     * from the day tag, 4 and 6 the next weekday named by the day tag. Codes 3 and 4 read that tag
     * inside items; 5 and 6 read it outside them.
     */
    private int _dayCode;
    /**
     * Chooses readTime's decoding: 0 parses text with a pattern, 1 counts milliseconds from
     * today's midnight, 2 counts them from Monday midnight of the current week.
     */
    private int _timeCode;
    private boolean _showDays;
    private String _itemTagName;
    /**
     * May be replaced in createXmlItemHandler so it shares the identifier of another tag that
     * reads the same value.
     */
    private XmlTagSettings _idTag;
    private XmlTagSettings _titleTag;
    private XmlTagSettings _subtitleTag;
    private XmlTagSettings _contentTag;
    private XmlTagSettings _imageTag;
    private XmlTagSettings _linkTag;
    private XmlTagSettings _dayTag;
    private XmlTagSettings _startTag;
    private XmlTagSettings _stopTag;

    /**
     * Fields read inside the image_options, timezone_format and time_format blocks keep Java
     * defaults (false, 0 or null) when that block is absent. So a missing time_format gives day
     * code 0, time code 0 and no day tag.
     */
    public TimeFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
                    String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                    JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, image, deepLinks, userLevel, order,
                detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _scheduleDisplayType = getSettingInt("schedule_display_type");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _limitBefore = getSettingInt("limit_before");
        _limitAfter = getSettingInt("limit_after");
        _isLimitByDay = getSettingBoolean("limit_by_day");
        _imageType = getSettingInt("image_type");

        JsonObject imageOptions = getSettingObject("image_options");
        if(imageOptions != null) {
            // Both flags need an exact string match, so any other ratio or scale value leaves them
            // false.
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
        }

        _defaultImage = getSettingString("default_image");

        JsonObject timezoneFormat = getSettingObject("timezone_format");
        if(timezoneFormat != null) {
            _isTimeZoneByItem = getSettingBoolean("in_item", timezoneFormat);
            _timeZoneValue = getSettingString("value", timezoneFormat);
            _isTimeZoneEtmValue = getSettingBoolean("etm_flag", timezoneFormat);
            JsonObject tag = timezoneFormat.getAsJsonObject("tag");
            _timeZoneTag = tag != null ? new XmlTagSettings(tag) : null;
        }

        JsonObject timeFormat = getSettingObject("time_format");
        if(timeFormat != null) {
            _dayCode = getSettingInt("day_code", timeFormat);
            _timeCode = getSettingInt("time_code", timeFormat);
            JsonObject tag = timeFormat.getAsJsonObject("day_tag");
            _dayTag = tag != null ? new XmlTagSettings(tag) : null;
        }

        _showDays = getSettingBoolean("show_days");

        _itemTagName = getSettingString("item_name");

        JsonObject tag = getSettingObject("id");
        _idTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("title");
        _titleTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("subtitle");
        _subtitleTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("content");
        _contentTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("image");
        _imageTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("link");
        _linkTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("start_time");
        _startTag = tag != null ? new XmlTagSettings(tag) : null;

        tag = getSettingObject("stop_time");
        _stopTag = tag != null ? new XmlTagSettings(tag) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // This feature renders only through its own fragment, so the external detail type is
        // rejected with a log entry and nothing is shown.
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e(TimeFeed.class.getSimpleName(), "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return createContentFragment(isInScroller);
    }

    public int getScheduleDisplayType() {
        return _scheduleDisplayType;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
    
    public boolean hasShare() {
        return _hasShare;
    }
    
    public boolean hasFavorite() {
        return _hasFavorite;
    }
    
    public int getImageType() {
        return _imageType;
    }
    
    public boolean isImageSquare() {
        return _isImageSquare;
    }
    
    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }
    
    public String getDefaultImage() {
        return _defaultImage;
    }
    
    public boolean showDays() {
        return _showDays;
    }
    
    public XmlTagSettings getDayTag() {
        return _dayTag;
    }
    
    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }
    
    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }
    
    public XmlTagSettings getImageTag() {
        return _imageTag;
    }
    
    public XmlTagSettings getStartTag() {
        return _startTag;
    }
    
    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    /**
     * Day code 0 moves every item's times onto today's date in createFromXmlHandler.
     */
    public boolean isDaily() {
        return _dayCode == 0;
    }

    /**
     * These are the codes whose parsing goes through dateForWeekday, landing items on the next
     * matching weekday.
     */
    public boolean isWeekly() {
        return _dayCode == 2 ||
                _dayCode == 4 ||
                _dayCode == 6;
    }

    /**
     * Each call builds a new handler from the current tag settings; the listener receives the
     * parsed and trimmed item list.
     */
    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener,
                                     Response.ErrorListener errorListener) {
        return new TimeFeedRequest(listener, errorListener);
    }

    /**
     * Schedule display type 0 selects the single current-item fragment; any other value selects
     * the list fragment.
     */
    private Fragment createContentFragment(boolean isInScroller) {
        return _scheduleDisplayType == 0 ? TimeFeedCurrentFragment.newInstance(this, isInScroller) :
                                           TimeFeedListFragment.newInstance(this, isInScroller);
    }

    /**
     * Builds the identifiers read inside each item element and those read outside them. Tags are
     * added in a fixed order. The first value tag whose identifier equals the id tag's makes
     * _idTag take that identifier, and the id is not listed a second time. Otherwise the id
     * identifier is appended after the stop tag. This rewrites the _idTag field itself.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> itemValues = new ArrayList<>(10);
        List<ValueIdentifier> outerValues = new ArrayList<>(2);
        boolean foundId = false;
        if(_titleTag != null) {
            itemValues.add(_titleTag.identifier);
            if(_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
                foundId = true;
            }
        }
        if(_subtitleTag != null) {
            itemValues.add(_subtitleTag.identifier);
            if(!foundId && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
                foundId = true;
            }
        }
        if(_contentTag != null) {
            itemValues.add(_contentTag.identifier);
            if(!foundId && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
                foundId = true;
            }
        }
        if(_imageTag != null) {
            itemValues.add(_imageTag.identifier);
            if(!foundId && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                foundId = true;
            }
        }
        if(_linkTag != null) {
            itemValues.add(_linkTag.identifier);
            if(!foundId && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
                foundId = true;
            }
        }
        if(_startTag != null) {
            itemValues.add(_startTag.identifier);
            if(!foundId && _idTag != null && _startTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_startTag.identifier);
                foundId = true;
            }
        }
        if(_stopTag != null) {
            itemValues.add(_stopTag.identifier);
            if(!foundId && _idTag != null && _stopTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_stopTag.identifier);
                foundId = true;
            }
        }
        if(!foundId && _idTag != null) {
            itemValues.add(_idTag.identifier);
        }

        // The day tag is listed only for codes that read it: 3 and 4 per item, 5 and 6 outside the
        // items. Other codes leave it out even if it is configured.
        if(_dayTag != null) {
            switch(_dayCode) {
                case 3:
                case 4:
                    itemValues.add(_dayTag.identifier);
                    break;
                case 5:
                case 6:
                    outerValues.add(_dayTag.identifier);
                    break;
            }
        }

        // A per-item zone is read inside each item; otherwise the zone is read outside the item
        // list.
        if(_timeZoneTag != null) {
            if(_isTimeZoneByItem) {
                itemValues.add(_timeZoneTag.identifier);
            } else {
                outerValues.add(_timeZoneTag.identifier);
            }
        }

        return new GenericXmlItemHandler(_itemTagName, itemValues, outerValues);
    }

    /**
     * Fetches the feed and converts the handler's parsed values into TimeItems. The formats are
     * rebuilt for each response by initializeTimeFormats, so a zone set on them during one
     * response does not reach the next.
     */
    private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        private SimpleDateFormat _dayFormat;
        private SimpleDateFormat _startTimeFormat;
        private SimpleDateFormat _stopTimeFormat;

        public TimeFeedRequest(Response.Listener<List<TimeItem>> listener,
                               Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here at construction, so the handler reflects the tag
            // settings at the moment getFeedRequest is called.
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<TimeItem> createFromXmlHandler(XmlItemHandler xmlHandler) {
            initializeTimeFormats();

            int numItems = xmlHandler.size();
            List<TimeItem> items = new ArrayList<>(numItems);

            for(int index = 0; index < numItems; ++index) {
                // The start tag is dereferenced for every item, so a start_time setting must be
                // configured.
                String startString = xmlHandler.getValueForIndex(index, _startTag.identifier);
                String stopString = _stopTag != null ? xmlHandler.getValueForIndex(index, _stopTag.identifier) : null;

                // A fixed zone value wins over the per-item zone tag. Numeric zones change the
                // formats' zone. Text zones are appended after a space and parsed by the " z"
                // suffix from initializeTimeFormats, so "7:30 PM" with zone "EST" becomes "7:30 PM
                // EST".
                if(_timeZoneTag != null || !TextUtils.isEmpty(_timeZoneValue)) {
                    String timeZone = TextUtils.isEmpty(_timeZoneValue) ? xmlHandler.getValueForIndex(index, _timeZoneTag.identifier) : _timeZoneValue;
                    if(!TextUtils.isEmpty(timeZone)) {
                        if(_isTimeZoneEtmValue) {
                            try {
                                // Example: "-2" becomes 2 and selects US/Mountain; "7" is out of
                                // range and changes nothing; a non-number is ignored.
                                int zoneValue = Integer.parseInt(timeZone);
                                zoneValue = Math.abs(zoneValue);
                                if(zoneValue < ETM_TIME_ZONES.length) {
                                    // The zone stays set on the shared formats, so later items of
                                    // this response without a usable zone value parse in it too.
                                    _startTimeFormat.setTimeZone(ETM_TIME_ZONES[zoneValue]);
                                    if(_stopTimeFormat != null) {
                                        _stopTimeFormat.setTimeZone(ETM_TIME_ZONES[zoneValue]);
                                    }
                                }
                            } catch(NumberFormatException e) {
                                // Ignore
                            }

                        } else {
                            startString += " " + timeZone;
                            if(stopString != null) {
                                stopString += " " + timeZone;
                            }
                        }
                    }
                }

                try {
                    // The stop time is optional; without a stop tag the item's stop stays null.
                    Date startTime = readTime(_startTimeFormat, startString);
                    Date stopTime = stopString != null ? readTime(_stopTimeFormat, stopString) : null;

                    // The calendar starts at the current moment and supplies the date that each
                    // case puts on the parsed times.
                    Calendar calendar = Calendar.getInstance();
                    switch(_dayCode) {
                        case 0: // Daily
                            startTime = dateForDay(calendar, startTime);
                            stopTime = dateForDay(calendar, stopTime);
                            break;
                        // dateForWeekday advances the calendar itself, so the stop weekday is
                        // counted from the start's date. On a Monday, a Friday start and a
                        // Saturday stop land on this Friday and this Saturday.
                        case 2: // Weekly
                            startTime = dateForWeekday(calendar, startTime);
                            stopTime = dateForWeekday(calendar, stopTime);
                            break;
                        // The day tag value is parsed with the day pattern, and both times take
                        // that date while keeping their own clock times.
                        case 3:
                        case 5:
                            calendar.setTime(_dayFormat.parse(xmlHandler.getValueForIndex(index, _dayTag.identifier)));
                            startTime = dateForDay(calendar, startTime);
                            stopTime = dateForDay(calendar, stopTime);
                            break;
                        // The day tag names a weekday. The calendar moves to its next occurrence,
                        // counting today, and both times take that date.
                        case 4:
                        case 6:
                            calendar.setTime(dateForWeekday(calendar, _dayFormat.parse(xmlHandler.getValueForIndex(index, _dayTag.identifier))));
                            startTime = dateForDay(calendar, startTime);
                            stopTime = dateForDay(calendar, stopTime);
                            break;
                        // Code 1 and any other code keep the times exactly as readTime returned
                        // them.
                        default:
                            break;
                    }

                    // Optional fields are null when their tag is not configured.
                    TimeItem item = new TimeItem(_idTag != null ? xmlHandler.getValueForIndex(index, _idTag.identifier) : null,
                            _titleTag != null ? xmlHandler.getValueForIndex(index, _titleTag.identifier) : null,
                            _subtitleTag != null ? xmlHandler.getValueForIndex(index, _subtitleTag.identifier) : null,
                            _contentTag != null ? xmlHandler.getValueForIndex(index, _contentTag.identifier) : null,
                            _imageTag != null ? xmlHandler.getValueForIndex(index, _imageTag.identifier) : null,
                            _linkTag != null ? xmlHandler.getValueForIndex(index, _linkTag.identifier) : null,
                            startTime, stopTime);
                    items.add(item);
                } catch(ParseException e) {
                    // An item whose time or day fails to parse is dropped, so the result can hold
                    // fewer items than the handler.
                    e.printStackTrace();
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Select and limit feed items based on feed limit configuration
            if(items.size() == 0 || (_limitBefore == 0 && _limitAfter == 0)) {
                return items;

            } else if(_isLimitByDay) {
                // Day mode keeps items starting from midnight (limitBefore - 1) days ago up to,
                // but not including, midnight limitAfter days ahead. Example: before 2 and after 1
                // keep the items of yesterday and today.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date beforeDate = null, afterDate = null;
                if(_limitBefore != 0) {
                    int offset = 1 - _limitBefore;
                    calendar.add(Calendar.DATE, offset);
                    beforeDate = calendar.getTime();
                    // Undoes the offset so the after bound counts from today's midnight.
                    calendar.add(Calendar.DATE, -offset);
                }
                if(_limitAfter != 0) {
                    calendar.add(Calendar.DATE, _limitAfter);
                    afterDate = calendar.getTime();
                }

                Iterator<TimeItem> iter = items.iterator();
                while(iter.hasNext()) {
                    TimeItem item = iter.next();

                    // An item starting exactly at beforeDate is kept; one starting exactly at
                    // afterDate is removed.
                    if(beforeDate != null && beforeDate.after(item.getStartTime())) {
                        iter.remove();
                    } else if(afterDate != null && !afterDate.after(item.getStartTime())) {
                        iter.remove();
                    }
                }

                return items;

            } else {
                // Item mode first finds the current item by walking the list in its given order.
                // Nothing here sorts it, so the choice follows feed order.
                Date now = new Date();
                boolean done = false;
                numItems = items.size();
                int selectedIndex = 0;

                while(!done && selectedIndex < numItems) {
                    TimeItem item = items.get(selectedIndex);
                    Date itemStart = item.getStartTime();
                    // A future item is chosen only when the previous item has a stop time that has
                    // already passed, making it the next item after a gap. The first item is never
                    // chosen this way.
                    if(now.before(itemStart)) {
                        if(selectedIndex > 0) {
                            // Between items: select this one if the previous item has already stopped
                            TimeItem previousItem = items.get(selectedIndex - 1);
                            Date previousStop = previousItem.getStopTime();
                            if(previousStop != null && now.after(previousStop)) {
                                done = true;
                            }
                        }
                    } else {
                        // A started item is chosen while it still runs. One without a stop time
                        // counts as running until the next item starts, and if it is the last item
                        // it stays chosen.
                        Date itemStop = item.getStopTime();
                        if(itemStop != null) {
                            if(itemStop.after(now)) {
                                done = true;
                            }
                        } else if(selectedIndex + 1 >= numItems || items.get(selectedIndex + 1).getStartTime().after(now)) {
                            done = true;
                        }
                    }
                    if(!done) {
                        ++selectedIndex;
                    }
                }

                // With no qualifying item, trimming centres on the first item. The head is then
                // untouched, and when an after limit is set at most limitAfter items remain.
                if(!done) {
                    selectedIndex = 0;
                }

                // Keeps indexes from selectedIndex-limitBefore+1 up to selectedIndex+limitAfter-1.
                // With selectedIndex 5, a before limit of 2 and an after limit of 3, items 4 to 7
                // remain. A limit of 0 leaves its side whole, as in day mode. The tail is cleared
                // first so the head indexes still hold.
                int lastIndex = selectedIndex + _limitAfter;
                if(_limitAfter != 0 && lastIndex < numItems) {
                    items.subList(lastIndex, numItems).clear();
                }

                int firstIndex = selectedIndex - _limitBefore + 1;
                if(_limitBefore != 0 && firstIndex > 0) {
                    items.subList(0, firstIndex).clear();
                }
            }

            return items;
        }

        /**
         * Patterns come from the tags' input formats with the US locale, so month and day names in
         * the feed must be English. The " z" suffix is added only when zones arrive as text,
         * matching what createFromXmlHandler appends.
         */
        private void initializeTimeFormats() {
            String timePostfix = "";
            if(!_isTimeZoneEtmValue && (!TextUtils.isEmpty(_timeZoneValue) || _timeZoneTag != null)) {
                timePostfix = " z";
            }
            if(_dayCode == 3 || _dayCode == 5) { // Day and time are parsed together
                // Needs a day tag. The start pattern becomes "day time", for example "yyyy-MM-dd"
                // and "HH:mm" give "yyyy-MM-dd HH:mm", so values parsed with time code 0 must
                // carry the day text too.
                _startTimeFormat = new SimpleDateFormat(_dayTag.inputFormat + " " + _startTag.inputFormat + timePostfix, Locale.US);
                if(_stopTag != null) {
                    _stopTimeFormat = new SimpleDateFormat(_dayTag.inputFormat + " " + _stopTag.inputFormat + timePostfix, Locale.US);
                }

            } else {
                _startTimeFormat = new SimpleDateFormat(_startTag.inputFormat + timePostfix, Locale.US);
                if(_stopTag != null) {
                    _stopTimeFormat = new SimpleDateFormat(_stopTag.inputFormat + timePostfix, Locale.US);
                }
            }
            // Built whenever a day tag exists, whatever the day code, though only codes 3 to 6
            // parse with it.
            if(_dayTag != null) {
                _dayFormat = new SimpleDateFormat(_dayTag.inputFormat, Locale.US);
            }
        }

        /**
         * Codes 1 and 2 ignore the format and read the value as an int count of milliseconds, so
         * non-numeric text throws NumberFormatException. Any code other than 0, 1 or 2 yields
         * null.
         */
        private Date readTime(SimpleDateFormat format, String timeValue) throws ParseException, NumberFormatException {
            switch(_timeCode) {
                case 0:
                    return format.parse(timeValue);
                case 1: { // Milliseconds since midnight
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Example: "34200000" is 9.5 hours, giving 09:30 today in the device's zone.
                    calendar.add(Calendar.MILLISECOND, Integer.parseInt(timeValue));
                    return calendar.getTime();
                }
                case 2: { // Milliseconds since the start of the week (Monday)
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    int time = Integer.parseInt(timeValue);
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    // Shifts Calendar's Sunday-based numbering so Monday is 0 and Saturday is 5.
                    dayOfWeek -= Calendar.MONDAY;
                    if(dayOfWeek < 0) {
                        dayOfWeek = 6; // Sunday is the last day of the week
                    }
                    if(dayOfWeek != 0) {
                        calendar.add(Calendar.DATE, -dayOfWeek);
                    }
                    calendar.add(Calendar.MILLISECOND, time);
                    // Offsets falling on a day before today move to next week. Example: on a
                    // Wednesday (dayOfWeek 2), 86400000 is Tuesday midnight, under two days, so it
                    // lands on next Tuesday. A time earlier today stays on today.
                    if(dayOfWeek > 0 && time < (dayOfWeek * DateUtils.DAY_IN_MILLIS)) {
                        calendar.add(Calendar.DATE, 7);
                    }
                    return calendar.getTime();
                }
                default:
                    break;
            }
            return null;
        }

        /**
         * Keeps the clock time of date and takes year, month and day from the calendar, so a 19:30
         * time becomes 19:30 on the calendar's day. A null date passes through as null.
         */
        private Date dateForDay(Calendar day, Date date) {
            if(date == null) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));

            return calendar.getTime();
        }

        /**
         * Moves the given calendar forward 0 to 6 days to dayTime's weekday and returns dayTime's
         * clock time on that date. Example: calendar on a Thursday (5) and a Tuesday time (3) give
         * 3 - 5 = -2, which becomes 5, so the calendar advances to next Tuesday. The caller's
         * calendar stays moved.
         */
        private Date dateForWeekday(Calendar day, Date dayTime) {
            if(dayTime == null) {
                return null;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dayTime);
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            weekday -= day.get(Calendar.DAY_OF_WEEK);
            if(weekday < 0) {
                weekday += 7;
            }
            day.add(Calendar.DATE, weekday);


            calendar.set(Calendar.YEAR, day.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, day.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH));

            return calendar.getTime();
        }
    }
}
