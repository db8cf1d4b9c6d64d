/*
 * Shows a reorderable list of Station rows in a RecyclerView and highlights one of them. submit
 * replaces the whole list through a DiffUtil diff keyed on url, and move reorders rows in place
 * while a row is dragged. snapshot returns the current order so the caller can persist it. The
 * selection is held as a URL, not a position, so it follows its station across moves and
 * resubmits. Row clicks, long clicks, favorite taps and drag-handle touches only go out through
 * Listener, so the caller must submit a new list to show a change such as a flipped favorite.
 */
package cloud.tellevel.radio;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import cloud.tellevel.radio.ui.EqualizerView;
import cloud.tellevel.radio.ui.MonogramView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.Holder> {

    public interface Listener {
        void onStationClick(Station station);

        void onStationLongClick(Station station);

        void onFavoriteClick(Station station);

        void onDragStart(RecyclerView.ViewHolder holder);
    }

    private final Listener listener;
    private final List<Station> items = new ArrayList<>();
    /**
     * Null means no row is highlighted; compared with Station.url on every bind.
     */
    private String selectedUrl;

    public StationAdapter(Listener listener) {
        this.listener = listener;
    }

    public void submit(List<Station> stations) {
        // The callback reads this copy as the old list; the diff is computed in full before items
        // is replaced below.
        List<Station> previous = new ArrayList<>(items);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previous.size();
            }

            @Override
            public int getNewListSize() {
                return stations.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Identity is the url, so a station at a new position counts as a move rather than
                // a removal plus an insertion; each url is expected to be non-null.
                return previous.get(oldItemPosition).url.equals(stations.get(newItemPosition).url);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Only name, favorite, genre and country decide a rebind, so a change to favicon
                // or sourceId alone does not redraw the row; selection is refreshed separately by
                // setSelectedUrl.
                Station oldStation = previous.get(oldItemPosition);
                Station newStation = stations.get(newItemPosition);
                return oldStation.name.equals(newStation.name)
                        && oldStation.favorite == newStation.favorite
                        && oldStation.genre.equals(newStation.genre)
                        && oldStation.country.equals(newStation.country);
            }
        });
        // items must already hold the new list when updates are dispatched, because the binds they
        // trigger read from it.
        items.clear();
        items.addAll(stations);
        diff.dispatchUpdatesTo(this);
    }

    public void setSelectedUrl(String url) {
        // Also returns early when both values are null.
        if (Objects.equals(url, selectedUrl)) {
            return;
        }
        String oldSelectedUrl = selectedUrl;
        selectedUrl = url;
        // Both the old and the new row are rebound, so with A selected, selecting B redraws A
        // without highlight and B with it; a null side is skipped.
        notifySelectionChanged(oldSelectedUrl);
        notifySelectionChanged(url);
    }

    /**
     * Rebinds only the first row with this url; a url not in the list changes nothing.
     */
    private void notifySelectionChanged(String url) {
        if (url == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Station station = items.get(position);
        boolean selected = station.url.equals(selectedUrl);
        String meta = metaLine(station);
        holder.name.setText(station.name);
        holder.meta.setText(meta);
        holder.monogram.setSeed(station.url);
        holder.monogram.setLabel(station.name);
        // Spoken text is the formatted station string followed by ". " and the same meta line
        // shown on screen.
        holder.card.setContentDescription(holder.itemView.getContext()
                .getString(R.string.cd_station, station.name) + ". " + meta);

        int bg = ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.selected : R.color.surface);
        int stroke = ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.primary : R.color.stroke);
        holder.card.setCardBackgroundColor(bg);
        holder.card.setStrokeColor(stroke);
        // One density-independent pixel, rounded: at density 2.75 the stroke is 3 px.
        holder.card.setStrokeWidth(Math.round(holder.itemView.getResources()
                .getDisplayMetrics().density));

        // INVISIBLE rather than GONE keeps the indicator's space so the row layout does not shift
        // when selection changes.
        holder.indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.indicator.setActive(selected);

        holder.favorite.setImageResource(station.favorite
                ? R.drawable.ic_star : R.drawable.ic_star_outline);
        holder.favorite.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(),
                station.favorite ? R.color.gold : R.color.text_secondary));
        holder.favorite.setContentDescription(holder.itemView.getContext()
                .getString(station.favorite
                        ? R.string.cd_favorite_remove : R.string.cd_favorite_add));

        // Listeners are reset on every bind so a recycled holder reports the station it now shows.
        holder.itemView.setOnClickListener(v -> listener.onStationClick(station));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onStationLongClick(station);
            return true;
        });
        holder.favorite.setOnClickListener(v -> listener.onFavoriteClick(station));
        holder.drag.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                listener.onDragStart(holder);
            }
            // Returning false leaves the touch unconsumed; the drag start is only signalled on
            // ACTION_DOWN.
            return false;
        });
    }

    /**
     * Builds "genre • country", else whichever one is non-blank after trimming, else host[:port]
     * from the url; for genre "Rock " and an empty country the result is "Rock".
     */
    private static String metaLine(Station station) {
        String genre = station.genre == null ? "" : station.genre.trim();
        String country = station.country == null ? "" : station.country.trim();
        if (!genre.isEmpty() && !country.isEmpty()) {
            return genre + " • " + country;
        }
        if (!genre.isEmpty()) {
            return genre;
        }
        if (!country.isEmpty()) {
            return country;
        }
        return StationStore.nameFromUrl(station.url);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range indexes are ignored. Removing then inserting at to shifts the rows in between:
     * [A,B,C] with move(0,2) becomes [B,C,A]; only a move is notified, so no row is rebound.
     */
    public void move(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        Station station = items.remove(from);
        items.add(to, station);
        notifyItemMoved(from, to);
    }

    /**
     * A copy, so the caller can save the order without aliasing the adapter's list.
     */
    public List<Station> snapshot() {
        return new ArrayList<>(items);
    }

    /**
     * Looks up each child view once per inflated row so binds reuse them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final MaterialCardView card;
        final TextView name;
        final TextView meta;
        final MonogramView monogram;
        final EqualizerView indicator;
        final ImageButton favorite;
        final ImageView drag;

        Holder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.stationCard);
            name = itemView.findViewById(R.id.stationName);
            meta = itemView.findViewById(R.id.stationMeta);
            monogram = itemView.findViewById(R.id.stationMonogram);
            indicator = itemView.findViewById(R.id.stationIndicator);
            favorite = itemView.findViewById(R.id.favoriteButton);
            drag = itemView.findViewById(R.id.dragHandle);
        }
    }
}
