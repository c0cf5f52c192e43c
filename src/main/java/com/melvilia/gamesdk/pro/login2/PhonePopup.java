/*
 * Drop-down PopupWindow listing the first three numbers from DyMobApi's phone history, 200dp wide
 * and as tall as its content. Rows are shown through a PhoneListAdapter, and its clicks are
 * forwarded to itemListener.
 */
package com.melvilia.gamesdk.pro.login2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melvilia.gamesdk.pro.util.DensityUtils;
import com.melvilia.gamesdk.pro.util.ResourceIds;
import com.melvilia.mobhelper.openapi.DyMobApi;

import java.util.ArrayList;
import java.util.List;

public class PhonePopup extends PopupWindow{
	private PhoneListAdapter.ItemSelectListener itemListener;

	private List<String> items=new ArrayList<>();
	private ListView listView;
	private PhoneListAdapter adapter;

    public PhonePopup(Context context) {
    	
    	List<String> phoneList = new ArrayList<>();
    	// History is copied into a new list before trimming. ArrayList.addAll throws if the
    	// history call returns null.
    	phoneList.addAll(DyMobApi.getHistoryPhoneList(context));
        // Example: with five stored numbers, only the first three are listed.
        if (phoneList.size()>3){
        	items.addAll(phoneList.subList(0,3));
        }else {
        	items.addAll(phoneList);
        }

    	View contentView = LayoutInflater.from(context).inflate(ResourceIds.getLayoutId(context, "dy_login_mob_pop"), null);

		adapter = new PhoneListAdapter(context, items);
		listView= (ListView) contentView.findViewById(ResourceIds.getViewId(context, "list_view"));
		listView.setAdapter(adapter);

		setWidth(DensityUtils.dp(200));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(contentView);

		adapter.setListener(new PhoneListAdapter.ItemSelectListener() {
			@Override
			public void onItemSelected(int position, String item) {
				// The listener is looked up at click time, so setItemListener may be called after
				// construction, as LocalLoginDialog does.
				if (itemListener!=null){
					itemListener.onItemSelected(position,item);
				}
			}
		});

    }

	public PhoneListAdapter.ItemSelectListener getItemListener() {
		return itemListener;
	}

	public void setItemListener(PhoneListAdapter.ItemSelectListener itemListener) {
		this.itemListener = itemListener;
	}

}
