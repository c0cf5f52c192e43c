/*
 * List adapter over phone-number strings that displays each one through CommonUtils.formatPhone.
 * Row clicks are reported to an optional ItemSelectListener with the position and the raw string.
 * A static helper sizes a ListView to show at most four rows.
 */
package com.melvilia.gamesdk.pro.login2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.gamesdk.pro.util.CommonUtils;
import com.melvilia.gamesdk.pro.util.ResourceIds;

import java.util.List;

public class PhoneListAdapter extends BaseAdapter{

    private Context context;
    /**
     * Holds the caller's list by reference, so the count and rows read whatever that list contains
     * at call time.
     */
    private List<String> items;
    private ItemSelectListener listener;

    public PhoneListAdapter(Context context, List<String> items) {
        this.context=context;
        this.items=items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Rows are inflated only when there is no view to recycle. The text and click listener are
        // rebound on every call, so a recycled row reports its current position and item.
        if (view==null){
            view= LayoutInflater.from(context).inflate(ResourceIds.getLayoutId(context,"dy_login_mob_phone_item"),null);
        }
        TextView usernameTv=view.findViewById(ResourceIds.getViewId(context,"user_name_tv"));
        final String item = items.get(position);
        usernameTv.setText(CommonUtils.formatPhone(item));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener!=null){
                    listener.onItemSelected(position,item);
                }
            }
        });
        return view;
    }

    public interface ItemSelectListener{
        void onItemSelected(int position,String item);
    }

    public static void adjustListViewHeight(ListView listView) {
        try {

            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null)
                return;
            // The first row is measured with unspecified size and its height is used for every
            // row. With an empty adapter this lookup throws, and the catch below leaves the height
            // unchanged.
            View listItem = listAdapter.getView(0, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            int itemHeight=listItem.getMeasuredHeight();
            int num=listAdapter.getCount();
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            //最多显示4行
            if (num<=4){
                // Example: with 3 items the height wraps content; with 6 items of 48px it becomes
                // 4 × 48 = 192px.
                params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            }else if (num>4){
                params.height =  itemHeight*4;
            }
            listView.setLayoutParams(params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
