/*
 * Wraps a list Adapter and interleaves native ad rows into it, so a list sees the wrapped items
 * plus ad rows placed by an offset and an interval. Three static helpers translate list positions:
 * countAdSlots sizes adSlots for the current item count, indexOfAdSlot picks the slot for an ad
 * row, and toWrappedPosition turns any other row into the wrapped adapter's index. While adEnabled
 * is false, every adapter call goes straight to the wrapped adapter. getView requests ads lazily
 * from AdRegistry and stores each loaded ad in its slot, and changes in the wrapped adapter resize
 * adSlots and are passed on to this adapter's observers.
 */
package com.amoad;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

final class NativeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final Context context;

    private final Adapter adapter;

    final String sid;

    private final String tag;

    final AdRegistry adRegistry;

    private final int layoutResId;

    private AMoAdNativeListener nativeListener;

    /**
     * Holds one entry per ad row in the list, indexed by indexOfAdSlot; an entry holds a null ad
     * until one is loaded for that row.
     */
    final List<AdSlot> adSlots = new ArrayList<AdSlot>();

    private AMoAdNativeViewCoder viewCoder;

    /**
     * Sets the list position of the first ad row; the value -9 turns ad rows off entirely.
     */
    private int adOffset;

    /**
     * Sets the distance between ad rows; 0 means a single ad row at adOffset.
     */
    private int adInterval;

    /**
     * When false, the adapter passes every call through unchanged and shows no ads.
     */
    boolean adEnabled = true;

    NativeAdapter(final Context _context, final String _sid, final String _tag,
                  final Adapter _adapter, int _layoutResId, AMoAdNativeListener _nativeListener,
                  AMoAdNativeViewCoder _viewCoder) {

        // A null adapter fails at once with IllegalArgumentException, whose message names sid and
        // tag.
        if (_adapter == null) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Adapterがnullです。（sid={0}, tag={1}）Adapter Classを実装したオブジェクトを引数に追加してください。",
                    _sid, _tag));
        }

        inflater = LayoutInflater.from(_context);

        // アプリケーションが破棄されるまで安全なcontextを渡す。
        context = _context.getApplicationContext();
        adapter = _adapter;
        sid = _sid;
        tag = _tag;
        adRegistry = AdRegistry.getInstance(_context);
        layoutResId = _layoutResId;
        nativeListener = _nativeListener;
        viewCoder = _viewCoder;

        // デフォルト広告周期
        setAdPattern(adRegistry.getAdSettings(sid).adOffset, adRegistry.getAdSettings(sid).adInterval);

        // adOffset及びadIntervalに応じて広告枠の数を合わせる。
        syncAdSlots();
    }

    /**
     * Grows or shrinks adSlots to match countAdSlots for the wrapped adapter's current count; it
     * runs at construction and on each onChanged from the wrapped adapter, so getCount follows the
     * item count.
     */
    private void syncAdSlots() {
        final int adDiff = countAdSlots(adapter.getCount(), adOffset, adInterval) - adSlots.size();
        if (adDiff > 0)
            addAdSlots(adDiff);
        else if (adDiff < 0)
            removeAdSlots(-adDiff);
    }

    private void addAdSlots(final int count) {
        for (int i = 0; i < count; i++)
            adSlots.add(new AdSlot(null));
    }

    /**
     * Removes from the end, so ads already loaded into earlier rows stay at their positions; a
     * count larger than the list removes nothing.
     */
    private void removeAdSlots(final int count) {
        if (count <= adSlots.size()) {
            for (int i = 0; i < count; i++)
                adSlots.remove(adSlots.size() - 1);
        }
    }

    /**
     * Gives the number of ad rows for adapterCount items. With interval I, each ad is followed by
     * I-1 items, so the count is the number of items past the offset divided by I-1, rounded up.
     * Example: 10 items, offset 2, interval 4 gives (10-2)/3 = 2 with remainder 2, so 3 ads, at
     * positions 2, 6 and 10 of a 13-row list. With interval 0 there is one ad only when
     * adapterCount exceeds adOffset.
     */
    private static int countAdSlots(final int adapterCount, final int adOffset, final int adInterval) {
        if (adOffset == -9) {
            return 0;
        }
        else if (adInterval == 0) {
            if (adapterCount > adOffset)
                return 1;
            else
                return 0;
        }
        else {

            if (adapterCount < adOffset)
                return 0;

            int count = (adapterCount - adOffset) / (adInterval - 1);
            if ((adapterCount - adOffset) % (adInterval - 1) > 0)
                count++;
            return count;
        }
    }

    private static boolean isAdPosition(final int position, final int adOffset, final int adInterval) {
        return (indexOfAdSlot(position, adOffset, adInterval) >= 0);
    }

    /**
     * Returns the slot index for an ad row, or -1 for an item row. Example with offset 2 and
     * interval 4: position 10 gives (10-2)/4 = 2, while position 7 gives -1 because 5 % 4 is not
     * 0.
     */
    private static int indexOfAdSlot(final int position, final int adOffset, final int adInterval) {
        if (adOffset == -9) {
            return -1;
        }
        else if (adInterval == 0) {
            if (position == adOffset)
                return 0;
            else
                return -1;
        }
        else {
            if (position < adOffset)
                return -1;
            if ((position - adOffset) % adInterval != 0)
                return -1;
            return (position - adOffset) / adInterval;
        }
    }

    /**
     * Subtracts the ad rows at or before position to get the wrapped index, and returns -1 for ad
     * rows themselves. With offset 2 and interval 4, position 9 has diff 7 and count 1, so two ads
     * (at 2 and 6) come before it and it maps to 9 - 1 - 1 = 7.
     */
    private static int toWrappedPosition(final int position, final int adOffset, final int adInterval) {
        if (adOffset == -9) {
            return position;
        }
        else if (adInterval == 0) {
            if (position >= adOffset) {
                if (position > adOffset)
                    return position - 1;
                else
                    return -1;
            }
            return position;
        }
        else {
            if (position >= adOffset) {
                final int diff = position - adOffset;
                final int count = diff / adInterval;
                if (diff % adInterval != 0)
                    return position - count - 1;
                return -1;
            }
            return position;
        }
    }

    /**
     * Changes only the layout fields. The constructor calls syncAdSlots right after this; a later
     * call leaves the slot count as it is until the wrapped adapter reports a change.
     */
    final void setAdPattern(final int adOffset, final int adInterval) {
        this.adOffset = adOffset;
        this.adInterval = adInterval;
    }

    @Override
    public final int getCount() {

        if (adEnabled == false)
            return adapter.getCount();

        // Ad rows count only once their slots exist, so the total is the number of items plus
        // adSlots.size().
        return adapter.getCount() + adSlots.size();
    }

    @Override
    public final Object getItem(final int position) {

        if (adEnabled == false)
            return adapter.getItem(position);

        // Ad rows have no data item, so they return null here and the id -1 from getItemId.
        if (isAdPosition(position, adOffset, adInterval))
            return null;

        int wrappedPosition = toWrappedPosition(position, adOffset, adInterval);
        return adapter.getItem(wrappedPosition);
    }

    @Override
    public final long getItemId(final int position) {

        if (adEnabled == false)
            return adapter.getItemId(position);

        if (isAdPosition(position, adOffset, adInterval))
            return -1;

        int wrappedPosition = toWrappedPosition(position, adOffset, adInterval);
        return adapter.getItemId(wrappedPosition);
    }

    @Override
    public final int getItemViewType(final int position) {

        if (adEnabled == false)
            return adapter.getItemViewType(position);

        // アイテムビュータイプの数を取得
        // この時点で既に追加されているアイテムタイプの数が取得できる。
        final int viewTypeCount = getViewTypeCount();
        // The wrapped adapter's types take 0 to count-2, which leaves count-1 free for ad rows, so
        // recycled ad views are handed only to ad rows.
        if (isAdPosition(position, adOffset, adInterval))
            // viewTypeCount - 1 を広告のViewタイプに割り当てる。
            return viewTypeCount - 1;
        return adapter.getItemViewType(toWrappedPosition(position, adOffset, adInterval));
    }

    @Override
    public final int getViewTypeCount() {

        if (adEnabled == false)
            return adapter.getViewTypeCount();
        // 広告の分1つViewタイプを追加する。
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {

        if (adEnabled == false)
            return adapter.getView(position, convertView, parent);

        // One lookup gives both the test for an ad row and the slot to use.
        final int index = indexOfAdSlot(position, adOffset, adInterval);
        if (index >= 0) {

            final AdSlot adSlot = this.adSlots.get(index);

            // Views recycled for the ad type come from this same layout, so only a fresh row needs
            // inflating.
            if (convertView == null)
                convertView = inflater.inflate(layoutResId, null);

            // The request can finish after the row has been recycled or dropped; the weak
            // reference lets the view be collected, and the callback then does nothing.
            final WeakReference<View> viewRef = new WeakReference<View>(convertView);

            if (adSlot.nativeAd == null) {

                // The listener gets onReceived with the result even when no ad came back; render
                // and bind run only for a non-null ad.
                adRegistry.requestAd(sid, new NativeLoadCallback() {
                    @Override public final void onLoaded(final String errorTag, final AMoAdNativeListener.Result result, final NativeAd nativeAd) {
                        final View view = viewRef.get();

                        if (view == null)
                            return;

                        if (nativeListener != null)
                            nativeListener.onReceived(sid, tag, view, result);

                        if (nativeAd != null) {
                            NativeViewBinder.render(context, view, nativeAd, tag);
                            NativeViewBinder.bind(context, view, nativeAd, sid, tag, null, new NativeListenerWrapper(nativeListener), viewCoder);
                            // Storing the loaded ad lets later calls for this slot render it
                            // directly instead of requesting again, unless the slot was dropped
                            // meanwhile.
                            if (index < adSlots.size())
                                adSlots.set(index, new AdSlot(nativeAd));
                        }
                    }
                });

            }
            else {
                // An ad already stored in the slot is rendered and bound at once, without a new
                // request.
                NativeViewBinder.render(context, convertView, adSlot.nativeAd, tag);
                NativeViewBinder.bind(context, convertView, adSlot.nativeAd, this.sid, tag, null, new NativeListenerWrapper(nativeListener), viewCoder);
            }

            return convertView;
        }

        final int wrappedPosition = toWrappedPosition(position, adOffset, adInterval);
        return adapter.getView(wrappedPosition, convertView, parent);
    }

    /**
     * Holds the ad loaded for one ad row, or null while none has been loaded.
     */
    static final class AdSlot {
        NativeAd nativeAd;
        AdSlot(NativeAd nativeAd) { this.nativeAd = nativeAd; }
    }

    // Observers registered on this adapter; the internal observer is registered while there is one.
    private int observerCount;

    @Override
    public final void registerDataSetObserver(final DataSetObserver observer) {
        // 内部のadapterが変化したときに、自身も変化する。
        super.registerDataSetObserver(observer);
        // Only the first registration hooks the internal observer onto the wrapped adapter, so it
        // is added once however many observers watch this adapter.
        if (observerCount++ == 0)
            adapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // Removing the last observer also detaches the internal observer from the wrapped adapter.
        if (--observerCount == 0)
            adapter.unregisterDataSetObserver(dataSetObserver);
    }

    // 内部のadapterの変更を受けて広告枠を合わせ、表示を更新する。
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Resizing the slots before notifying means that observers reading getCount already
            // see the new total.
            syncAdSlots();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };
}
