/*
 * Turns a list of stay points into RecyclerView rows. Each point becomes a stay row, and a moving
 * row is placed between consecutive points, timed from the end of one stay to the start of the
 * next. The source list lives in the fragment arguments. updateAdapter writes the new list back
 * there, so a view recreated later rebuilds from the latest data. Tapping any row, whether stay or
 * moving, passes that row's ArrestPointBean to TraceActivity.setPositionsBean, which means the
 * host activity must be a TraceActivity.
 */
package com.priralio.tanshu.ui.fragment.trace;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.ArrestPointBean;
import com.priralio.tanshu.bean.response.StayPointRes;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.ui.activity.TraceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stay-point tab of the trace sheet: each stay, with a "移动中" row between two stays.
 * Tapping a row shows it on the map.
 */
public class TraceFragment extends Fragment {

    /**
     * Argument key under which the raw stay-point list is kept.
     */
    private static final String ARG_STAY_POINTS = "stay_points";

    /**
     * Stays null until onCreateView runs. updateAdapter relies on that null check.
     */
    private StayPointAdapter mAdapter;

    /**
     * The parameter is an ArrayList because putSerializable needs a Serializable value. Its
     * elements must also be serializable for the Bundle to be saved.
     */
    public static TraceFragment newInstance(ArrayList<StayPointRes.PositionsBean> stayPoints) {
        TraceFragment fragment = new TraceFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STAY_POINTS, stayPoints);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trace, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.rv_stay_points);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<StayPointRes.PositionsBean> stayPoints =
                (ArrayList<StayPointRes.PositionsBean>) requireArguments().getSerializable(ARG_STAY_POINTS);
        mAdapter = new StayPointAdapter(buildRows(stayPoints));
        mAdapter.setOnItemClickListener((adapter, v, position) ->
                ((TraceActivity) requireActivity()).setPositionsBean(mAdapter.getItem(position)));
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    public void updateAdapter(ArrayList<StayPointRes.PositionsBean> stayPoints) {
        // Writing to the arguments even when no view exists keeps the newest list for the next
        // onCreateView.
        requireArguments().putSerializable(ARG_STAY_POINTS, stayPoints);
        // The view may not exist yet when the activity updates right after committing this fragment.
        if (mAdapter != null) {
            mAdapter.setList(buildRows(stayPoints));
        }
    }

    /**
     * A type-1 row per stay and, between two stays, a type-2 row from the end of the earlier stay
     * to the start of the next.
     */
    private static List<ArrestPointBean> buildRows(List<StayPointRes.PositionsBean> stayPoints) {
        // Example with three stays: A 9:00–9:30, B 10:00–10:20, and C starting at 11:00. The rows
        // are A, moving 9:30–10:00, B, moving 10:20–11:00, and C. In general, n stays give 2n − 1
        // rows, and an empty list gives none.
        List<ArrestPointBean> rows = new ArrayList<>();
        // TraceActivity may build this tab before any stay point has arrived.
        if (stayPoints == null) {
            return rows;
        }
        StayPointRes.PositionsBean previous = null;
        for (StayPointRes.PositionsBean stay : stayPoints) {
            if (previous != null) {
                ArrestPointBean moving = new ArrestPointBean();
                moving.setType(2);
                moving.setTitle("移动中");
                // The moving row's start and end reuse the neighbouring stays' timestamps, so it
                // shows exactly the gap between them.
                moving.setStartTime(previous.getEndTime());
                moving.setEndTime(stay.getStartTime());
                rows.add(moving);
            }
            ArrestPointBean row = new ArrestPointBean();
            row.setType(1);
            row.setTitle(stay.getAddress());
            row.setStartTime(stay.getStartTime());
            row.setEndTime(stay.getEndTime());
            rows.add(row);
            // Remembers this stay so the next iteration can draw the gap from its end time.
            previous = stay;
        }
        return rows;
    }

    private static class StayPointAdapter extends BaseQuickAdapter<ArrestPointBean, BaseViewHolder> {

        StayPointAdapter(List<ArrestPointBean> data) {
            super(R.layout.item_stay_point, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, ArrestPointBean item) {
            // Type 1 marks a stay. Any other type is drawn as a moving row.
            boolean isStay = item.getType() == 1;
            holder.setText(R.id.tv_stay_title, item.getTitle());
            // Dark grey for stays and a lighter grey for moving rows.
            holder.setTextColor(R.id.tv_stay_title, isStay ? Color.parseColor("#333333") : Color.parseColor("#999999"));
            holder.setText(R.id.tv_stay_time, DateFormatUtils.long2Str(item.getStartTime(), "HH:mm")
                    + " - " + DateFormatUtils.long2Str(item.getEndTime(), "HH:mm"));
            // Only stay rows show a duration. The view is hidden for moving rows and shown again
            // for stay rows, because recycled holders keep their old visibility.
            holder.setGone(R.id.tv_stay_duration, !isStay);
            if (isStay) {
                // Integer division drops leftover seconds. For example, 9:00:00 to 9:30:59 is
                // 1,859,000 ms, and dividing by 60000 gives 30 minutes.
                long minutes = (item.getEndTime() - item.getStartTime()) / 60000;
                holder.setText(R.id.tv_stay_duration, String.format(Locale.getDefault(), "停留 %d 分钟", minutes));
            }
        }
    }
}
