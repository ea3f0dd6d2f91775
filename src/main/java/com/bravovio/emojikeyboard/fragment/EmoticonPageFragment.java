/*
 * Shows one emoticon set as a four-column grid and reports taps to a listener. onCreate takes the
 * set's emoji list from the Parcelable argument stored under "PageSetEntityKey". onViewCreated
 * wires the grid's RecyclerView to the inner adapter, which reads that same list for every cell.
 * Each cell stores its EmojiModel as the item view's tag, and the click handler reads the tag back
 * to pass to the listener. If no listener is set, taps do nothing.
 */
package com.bravovio.emojikeyboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravovio.emojikeyboard.LayoutRes2;
import com.bravovio.emojikeyboard.ViewIds;
import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.image.ImageLoader;

import java.io.IOException;
import java.util.List;

public class EmoticonPageFragment extends Fragment {




    private RecyclerView recyclerView;

    /**
     * Null until onCreate finds a set in the arguments. It stays null when the arguments or the
     * set are missing, and the grid is then empty.
     */
    private List<EmojiModel> emojis;

    public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Read at click time, not bind time, so a listener set after the grid is shown still receives
     * later taps.
     */
    OnEmojiSelectedListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {

            // This key must match the one the pager adapter writes when it builds this fragment.
            EmoticonSetEntity bean = arg.getParcelable("PageSetEntityKey");
            if (bean != null) {
                this.emojis = bean.emojiModels;
            }
        }
    }

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(EmojiModel selectedEmojiModel);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(LayoutRes2.secondaryLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.emojiGrid);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new EmojiAdapter());
        // Four columns: 10 emojis lay out as three rows of 4, 4 and 2.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

        @Override
        public EmojiAdapter.EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes2.tertiaryLayout, parent, false);
            return new EmojiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final EmojiAdapter.EmojiViewHolder holder, int position) {

            // Position ranges from 0 to getItemCount() - 1, so emojis is non-null whenever a cell
            // is bound.
            final EmojiModel emoji = emojis.get(position);
            // A failed image load is only logged. The cell still gets its tag and click handler,
            // so it stays selectable with no icon.
            try {
                ImageLoader
                        .getInstance(getContext())
                        .display(emoji.iconUri, holder.icon);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The tag carries the model to the click handler, which reads it from the clicked view
            // instead of capturing the position.
            holder.itemView.setTag(emoji);
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onEmojiSelected((EmojiModel) v.getTag());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list means no set was supplied, so the adapter reports zero cells instead of
            // failing.
            if (emojis == null) return 0;
            return emojis.size();
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            public EmojiViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(ViewIds.emojiIcon);
            }
        }
    }

}
