/*
 * Feeds a RecyclerView with catalog station rows kept in its own list. submit replaces the whole
 * list and lets DiffUtil work out the row changes, matching rows by url. append adds a further
 * page at the end, and markSaved rebinds the one row whose url matches. Each bind asks the
 * Listener whether the station is saved, then draws the add button to match and sends taps back to
 * the Listener.
 */
package cloud.tellevel.radio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cloud.tellevel.radio.catalog.CatalogMeta;
import cloud.tellevel.radio.catalog.RadioStation;
import cloud.tellevel.radio.ui.MonogramView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Results view for catalog stations. */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.Holder> {

    /**
     * isSaved is called again on every bind, so it must already report the new state before
     * markSaved triggers a rebind.
     */
    public interface Listener {
        boolean isSaved(RadioStation station);
        void onAdd(RadioStation station);
        void onOpen(RadioStation station);
    }

    /**
     * Positions seen by RecyclerView index into this list, so it is changed only right before the
     * matching notify call.
     */
    private final List<RadioStation> items = new ArrayList<>();
    private final Listener listener;

    public CatalogAdapter(Listener l) {
        listener = l;
    }

    /** Replace the whole list, dispatching the computed diff. */
    public void submit(List<RadioStation> list) {
        // The callback below reads items as the old list and next as the new one, so items must
        // stay untouched until calculateDiff returns.
        List<RadioStation> next = new ArrayList<>(list);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return items.size(); }
            @Override public int getNewListSize() { return next.size(); }
            @Override public boolean areItemsTheSame(int o, int n) {
                // Rows match by url alone, so url must be non-null; a renamed station with the
                // same url is treated as the same row and only rebound.
                return items.get(o).url.equals(next.get(n).url);
            }
            @Override public boolean areContentsTheSame(int o, int n) {
                // Everything the row shows is compared, so changed meta rebinds the row.
                RadioStation a = items.get(o), b = next.get(n);
                // name and codec are compared with equals and must be non-null; tags, countryCode
                // and country may be null.
                return a.name.equals(b.name) && Objects.equals(a.tags, b.tags)
                        && Objects.equals(a.countryCode, b.countryCode)
                        && Objects.equals(a.country, b.country)
                        && a.bitrate == b.bitrate && a.codec.equals(b.codec);
            }
        });
        // The new contents go in before dispatching, so any bind triggered by the dispatch reads
        // the new list.
        items.clear();
        items.addAll(next);
        diff.dispatchUpdatesTo(this);
    }

    /** Append a further page in place, so loading more keeps the scroll anchored. */
    public void append(List<RadioStation> page) {
        // An empty page returns early, so no zero-size insert is reported.
        if (page.isEmpty()) return;
        // With 20 rows already shown, a page of 10 is reported as inserted at positions 20 to 29.
        int start = items.size();
        items.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    /** Reflect a station was added, without disturbing scroll or page state. */
    public void markSaved(String url) {
        // This is a linear scan that stops at the first url match; an unknown url causes no
        // update.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * No bounds check is done, so an out-of-range position throws from List.get.
     */
    public RadioStation getItem(int position) {
        return items.get(position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final MonogramView monogram;
        final TextView name, meta;
        final ImageButton add;

        Holder(View v) {
            super(v);
            card = v.findViewById(R.id.catalogCard);
            monogram = v.findViewById(R.id.catalogMonogram);
            name = v.findViewById(R.id.catalogName);
            meta = v.findViewById(R.id.catalogMeta);
            add = v.findViewById(R.id.catalogAddButton);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_catalog_station, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        RadioStation s = items.get(position);
        boolean saved = listener.isSaved(s);

        h.name.setText(s.name);
        h.meta.setText(metaLine(h.itemView, s));

        h.monogram.setSeed(s.url);
        h.monogram.setLabel(s.name);

        // The add button reflects whether the station is already saved.
        h.add.setImageResource(saved ? R.drawable.ic_check : R.drawable.ic_add);
        h.add.setAlpha(saved ? 0.55f : 1f);
        h.add.setContentDescription(h.itemView.getContext().getString(
                saved ? R.string.cd_catalog_saved : R.string.cd_add_catalog_station, s.name));
        h.add.setColorFilter(ContextCompat.getColor(h.itemView.getContext(),
                saved ? R.color.success : R.color.primary));

        h.card.setContentDescription(h.itemView.getContext()
                .getString(R.string.cd_catalog_open, s.name));
        // These lambdas capture the station bound at this moment, and each rebind replaces them.
        h.card.setOnClickListener(v -> listener.onOpen(s));
        h.add.setOnClickListener(v -> listener.onAdd(s));
    }

    /** Genre · country · bitrate/codec, skipping whatever is missing. */
    private static String metaLine(View view, RadioStation station) {
        // With tags "jazz-rock,pop", bitrate 128 and codec "mp3", the result is "Jazz rock •
        // <country> • 128 kbps / MP3", where the country comes from CatalogMeta.countryName. The
        // genre part is always present and falls back to the online radio string when no tag
        // exists.
        List<String> parts = new ArrayList<>(3);
        String tag = firstTag(station.tags);
        parts.add(tag.isEmpty()
                ? view.getContext().getString(R.string.catalog_online_radio)
                : prettify(tag));
        String country = CatalogMeta.countryName(station.countryCode, station.country);
        if (country != null && !country.trim().isEmpty()) parts.add(country.trim());

        StringBuilder technical = new StringBuilder();
        // A bitrate of zero or below is left out. If the codec is also blank, the whole technical
        // part is dropped.
        if (station.bitrate > 0) {
            technical.append(station.bitrate).append(" kbps");
        }
        // codec must be non-null, since trim is called on it directly.
        if (!station.codec.trim().isEmpty()) {
            if (technical.length() > 0) technical.append(" / ");
            technical.append(station.codec.trim().toUpperCase(Locale.ROOT));
        }
        if (technical.length() > 0) parts.add(technical.toString());
        return String.join(" \u2022 ", parts);
    }

    /** Tags are comma separated; returns the first non-empty one. */
    static String firstTag(String tags) {
        // A null value, or one with only blanks and commas such as " , ,", gives "".
        if (tags == null) return "";
        for (String tag : tags.split(",")) {
            String clean = tag.trim();
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    static String prettify(String tag) {
        // "hip_hop" becomes "Hip hop". Only the first character is uppercased, using the default
        // locale, and the rest is left as is. A blank tag returns "".
        String t = tag.trim().replace('-', ' ').replace('_', ' ');
        return t.isEmpty() ? t : t.substring(0, 1).toUpperCase(Locale.getDefault())
                + t.substring(1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
