/*
 * Shows the saved sites from SitesDbHelper in a RecyclerView and lets the user open a site, swipe
 * it away or add a new one. Tapping a row stores that site as the session through
 * Functions.setSession, then opens MainActivity after a three-second delay behind a spinner.
 * Swiping left removes the row from the adapter and records its name in deletedSites at the row's
 * index. The snackbar's undo takes that entry back out and restores the row. Database rows are
 * deleted only in onPause, for each non-empty name still in deletedSites.
 */
package com.torrerel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;

public class ListingActivity extends AppCompatActivity implements RecyclerItemTouchHelper.RecyclerItemTouchHelperListener  {

    private SitesListAdpater mAdapter;
    ArrayList<Site> sites;
    Context mContext;
    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Names waiting to be deleted from the database; empty strings mean no pending delete, and
     * onPause skips them.
     */
    ArrayList<String> deletedSites = new ArrayList<String>(100);
    private SitesDbHelper db;
    private AlertDialog progressDialog;
    LinearLayout _addButton,_signupBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_listing);
        _addButton = findViewById(R.id.add);
        _signupBtn = findViewById(R.id.signup);
        recyclerView = findViewById(R.id.recycler_view);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        db = new SitesDbHelper(mContext);
        sites = db.getSites();
        // Seeds sites.size()+1 empty strings. For example, with 3 sites the list holds 4 entries,
        // so an insert at any row index from 0 to 3 in onSwiped is in range.
        for (int index = 0; index<=sites.size();index++){
            deletedSites.add("");
        }

        mAdapter = new SitesListAdpater(this,sites);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                progressDialog = new SpotsDialog(ListingActivity.this,R.style.Custom);
                progressDialog.show();
                // Passes only the row's site_name, which Login then looks up again in the
                // database.
                Login(sites.get(position).site_name);
            }
        }));

        // Drag flags are 0 and only left swipes are enabled; the current site count is handed to
        // the callback.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this,sites.size());
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        _addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Login_activity.class);
                startActivity(intent);
            }
        });

        _signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                intent.putExtra("url", mContext.getResources().getString(R.string.register_url));
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the site by name, saves it as the session, and after 3000 ms opens MainActivity. It
     * then dismisses the dialog that the row click created, so progressDialog must be set before
     * this runs.
     */
    public void Login(String name){
        Site s = db.getSiteByName(name);
        Functions.setSession(s,mContext);
        Log.d("session_set", "aa");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("session_set2", "aa");
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                progressDialog.dismiss();
            }
        }, 3000);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, final int position) {
        if (viewHolder instanceof SitesListAdpater.MyViewHolder) {
            // get the removed item name to display it in snack bar
            String site_name = sites.get(viewHolder.getAdapterPosition()).site_name;

            // backup of removed item for undo purpose
            final Site deletedItem = sites.get(viewHolder.getAdapterPosition());
            final int deletedIndex = viewHolder.getAdapterPosition();
            // This inserts rather than replaces, so later entries shift by one. Undo removes at
            // the same index, which takes this same name back out.
            deletedSites.add(deletedIndex,deletedItem.site_name);
            // remove the item from recycler view
            mAdapter.removeItem(viewHolder.getAdapterPosition());
            // showing snack bar with Undo option
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, mContext.getResources().getString(R.string.delete_undo_btn_text) + site_name , Snackbar.LENGTH_LONG);
            snackbar.setAction("تراجع", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // undo is selected, restore the deleted item
                    deletedSites.remove(deletedIndex);
                    // Puts the same Site object back at its old adapter position.
                    mAdapter.restoreItem(deletedItem, deletedIndex);

                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deletion happens only here, so a row that is swiped away and not undone before the
        // activity pauses is removed from the database.
        for(String name : deletedSites){
            if(name != ""){
                db.delete_with_name(name);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the options menu as shown but adds no items to it.
        return true;
    }
}
