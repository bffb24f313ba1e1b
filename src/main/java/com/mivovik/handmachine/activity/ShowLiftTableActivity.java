/*
 * Lists every lift name stored in the local database and, when one is tapped, opens
 * DownLiftTableActivity with the chosen LiftNameModel in the "liftnamemodel" extra. onCreate
 * builds the DBHelper before initView, because initView queries it at once to fill the adapter.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.LiftNameAdapter;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.LiftNameModel;

public class ShowLiftTableActivity extends BaseBleActivity {
    private ListView liftLv=null;
    private LiftNameAdapter adapter;
    private DBHelper db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db=new DBHelper(mContext);
        initView();
    }
    private void initView(){
        getToolbarTitle().setText(getString(R.string.readlifttable_title));
        liftLv=(ListView)findViewById(R.id.lift_listview);
        adapter=new LiftNameAdapter(mContext);
        liftLv.setAdapter(adapter);
        liftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position indexes the list loaded from getAllLiftName, so the model
                // sent on is the row the user touched.
                LiftNameModel model=(LiftNameModel)adapter.getItem(position);
                Intent intent=new Intent(mContext,DownLiftTableActivity.class);
                 intent.putExtra("liftnamemodel",model);
                startActivity(intent);
            }
        });
        // The list is loaded only here, so names added later appear only when the activity is
        // created again.
        adapter.setDatas(db.getAllLiftName());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_showlifttable;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

}
