/*
 * Lists upcoming entries by name from a plain string list. Tapping any row's details area opens
 * the same full-screen trip-details dialog. The dialog carries no row data, and its controls only
 * close it or start the Profile or Chat activity.
 */
package com.valvarex.genxpro.ui.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarex.genxpro.R;
import com.valvarex.genxpro.ui.activities.Chat;
import com.valvarex.genxpro.ui.activities.MainActivity;
import com.valvarex.genxpro.ui.activities.Profile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class UpcomingAdapter extends RecyclerView.Adapter<UpcomingAdapter.ViewHolder> {

    Context context;

    ArrayList<String> data;

    private LayoutInflater inflater;



    /**
     * Takes a MainActivity but keeps it only as a Context, used for inflating rows, building the
     * dialog and starting activities.
     */
    public UpcomingAdapter(MainActivity context, ArrayList<String> data) {
        this.context = context;

        this.data = data;

        inflater= (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @NonNull
    @Override
    public UpcomingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View itemview = inflater.inflate(R.layout.layout_upcoming, viewGroup, false);


        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull UpcomingAdapter.ViewHolder holder, int position) {

        // Each string becomes the row's name; the position is not passed on to the click below.
        holder.name.setText(data.get(position));

        holder.upcoming_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tripDetails();

            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView name;
       LinearLayout upcoming_details;


        public ViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);

            upcoming_details=itemView.findViewById(R.id.upcoming_details);



        }
    }

    /**
     * Builds a new dialog on every call, so repeated taps each open their own copy.
     */
    public void tripDetails()
    {

        Dialog dialog = new Dialog(context, R.style.AppTheme_NoTitleBar_Main);

        // The no-title feature has to be requested before setContentView, because Android rejects
        // it once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.layout_trip_details);

        FrameLayout back=dialog.findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // cancel dismisses only this dialog; the list underneath is unchanged.
                dialog.cancel();


            }
        });


        CircleImageView profile_image=dialog.findViewById(R.id.profile_image);

        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts Profile with no extras, so it receives nothing about the tapped entry.
                Intent intent = new Intent(context, Profile.class);

                context.startActivity(intent);

            }
        });



        Button chat=dialog.findViewById(R.id.chat);

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Chat is likewise started without extras.
                Intent intent = new Intent(context,Chat.class);

                context.startActivity(intent);


            }
        });

        dialog.show();
    }




}
