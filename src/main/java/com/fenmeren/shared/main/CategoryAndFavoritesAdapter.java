package com.fenmeren.shared.main;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.List;

/**
 * Adapter for the favorites grid. Rows can be dragged only while reordering is on, and the moves
 * change the passed-in list itself.
 */
public final class CategoryAndFavoritesAdapter extends RecyclerView.Adapter<CategoryAndFavoritesAdapter.ViewHolder>
    implements DraggableItemAdapter<CategoryAndFavoritesAdapter.ViewHolder> {

    private final List<DBFavorite> favorites;
    private final AdapterView.OnItemClickListener listener;
    private final RecyclerViewDragDropManager manager;
    private final View.OnCreateContextMenuListener contextMenuListener;

    /*
     * Shows a message (label) when there are no favorites.
     * The EMPTY OBSERVER will hide the label if there are favorites available.
     * The purpose of the EMPTY OBSERVER is to keep the label updated with the number of favorites.
     */
    private final View label;
    /**
     * Only onChanged is overridden, so the label follows notifyDataSetChanged() alone. Item-range
     * notifications leave it as it was, and until the first full change it keeps its layout
     * visibility.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (label == null || favorites == null) return;
            label.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    private boolean reordering;

    public CategoryAndFavoritesAdapter(
        RecyclerViewDragDropManager manager,
        View.OnCreateContextMenuListener contextMenuListener,
        View label,
        List<DBFavorite> favorites,
        AdapterView.OnItemClickListener listener
    ) {
        // Ids come from the favorite's database id, so rows keep their identity across the full
        // rebinds done by setReordering.
        setHasStableIds(true);
        this.manager = manager;
        this.contextMenuListener = contextMenuListener;
        this.label = label;
        this.listener = listener;
        this.favorites = favorites;
        registerAdapterDataObserver(emptyObserver);
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        DBFavorite favorite = getDBFavorite(position);
        // Out-of-range positions give a null favorite and leave the cell bound as it was.
        if (favorite == null || holder == null) return;

        /* Sets the favorites image */
        int image = Utils.imageId(holder.icon.getContext(), favorite.getImage_name());
        // Zero is never a valid resource id, so it marks an image name that could not be resolved.
        if (image == 0){
            // falls back to the user command image when the favorite's image is unknown
            image = Utils.imageId(holder.icon.getContext(), "user_command");
        }
        holder.icon.setImageResource(image);

        // Sets a tag in the view itself with the favorites position
        holder.itemView.setTag(position);
        // Sets the favorite's name label text
        holder.name.setText(favorite.getName());
        // Sets the favorite's upper-right corner ribbon image
        holder.ribb.setImageResource(favorite.getIsCustom() ? R.drawable.ribbon_user : R.drawable.ribbon_star);
        // Sets the animation to put cell in reordering view state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // An animation is started only when none is running, so rebinding does not restart the
            // wobble on cells already shaking.
            if (isReordering()) {
                if (holder.itemView.getAnimation() == null)
                    holder.itemView.startAnimation(createFastRotateAnimation());
                }
            else if (holder.itemView.getAnimation() != null)
                holder.itemView.clearAnimation();
            }
        }

    @Override
    public final int getItemCount() { return favorites == null ? 0 : favorites.size(); }

    @Override
    public final long getItemId(int position) {
        DBFavorite favorite = getDBFavorite(position);
        // A position with no favorite falls back to the base id, which is RecyclerView.NO_ID.
        return favorite != null ? favorite.getId() : super.getItemId(position);
    }

    public final class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {

        public final ImageView icon, ribb;
        public final TextView name;
        public final View back;

        public ViewHolder(View v) {
            super(v);

            // Make the list items clickable and more...
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(contextMenuListener);

            // Assigns each view attribute with the proper visual widgets
            back = v.findViewById(R.id.background_image);
            icon = (ImageView) v.findViewById(R.id.favorite_icon);
            name = (TextView) v.findViewById(R.id.favorite_label);
            ribb = (ImageView) v.findViewById(R.id.favorite_ribbon);
            }

        /**
         * The @onClick will propagate the clicked item information to the provided listener.<br>
         * This class shall be instantiated with an {@link android.widget.AdapterView.OnItemClickListener OnItemClickListener}
         * for this adapter.
         *
         * @param view - view that was clicked.
         * @see <code>OnItemClickListener</code>
         */
        @Override
        public final void onClick(View view) {

            // The tag holds the position stored at bind time. A missing or non-Integer tag throws
            // during the cast, and the throw is swallowed so the click is ignored.
            if (listener == null || view == null) return;

            try {
                int tag = (int) view.getTag();
                // There is no AdapterView here, so parent is null and the position is passed as
                // the id too.
                listener.onItemClick(null, view, tag, tag);
                }
            catch (Throwable ignore) { }

            }
        }

    private DBFavorite getDBFavorite(int position) {
        return favorites != null && position >= 0 && position < favorites.size() ? favorites.get(position) : null;
        }

    public final boolean isReordering() { return reordering; }
    public final void setReordering(boolean value) {
        // Returning early skips a full rebind when nothing changes.
        if (isReordering() == value) return;
        reordering = value;
        if (manager != null)
            manager.setInitiateOnMove(value);
        // Every visible cell rebinds, so each one starts or clears its wobble.
        notifyDataSetChanged(); // to make all CELLS to "dance"
        }

    @Override
    public final boolean onCheckCanStartDrag(ViewHolder viewHolder, int position, int x, int y) {
        return isReordering();
        }

    @Override
    public final ItemDraggableRange onGetItemDraggableRange(ViewHolder viewHolder, int position) {
        // NO RANGE LIMITATIONS!
        return null;
    }

    @Override
    public final boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return isReordering();
        }

    @Override
    public final void onMoveItem(int fromPosition, int toPosition) {
        // Removing first and then inserting at toPosition keeps the list size fixed. Moving 0 to 2
        // in [A,B,C] gives [B,C,A].
        DBFavorite it = favorites.remove(fromPosition);
        favorites.add(toPosition, it);
        }

    /**
     * Swings between -2 and +2 degrees around the cell centre, 60 ms each way, reversed forever. A
     * full back-and-forth takes 120 ms.
     */
    private static Animation createFastRotateAnimation() {
        // Defines the rotation by 2 degrees clockwise and counter-clockwise
        Animation rotate = new RotateAnimation(
            -2.f,
             2f,
             Animation.RELATIVE_TO_SELF, 0.5f,
             Animation.RELATIVE_TO_SELF, 0.5f
            );

        // Set the animation's parameters and nonstop tremble
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(60);                    // duration in ms
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotate;
        }
    }
