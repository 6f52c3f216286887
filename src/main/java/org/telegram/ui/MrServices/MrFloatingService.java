/*
 * Shows a stored promotional message as a system overlay, using the last row of table DialogMsg in
 * the private database AppData. When the service is created and the table has rows, it adds a
 * small draggable icon window. Tapping the icon checks the table again, calls preivew_dialog and
 * removes the icon. preivew_dialog copies the last row into fields, builds a full-screen overlay
 * and uses up one of the row's remaining showings. The click listeners later read those fields,
 * then remove the overlay and stop the service.
 */
package org.telegram.ui.MrServices;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.telegram.messenger.R;

public class MrFloatingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    ImageView iv_msg;
    WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The row count is saved before the cursor and database are closed, so the check below
        // uses that saved number and no longer touches the closed cursor.
        SQLiteDatabase db = getApplication().openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
        Cursor cur = db.rawQuery("SELECT * FROM DialogMsg", null);
        cur.moveToLast();
        int count = cur.getCount();
        cur.close();
        db.close();
        if (cur != null && count > 0) {
            windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            iv_msg = new ImageView(this);
            iv_msg.setImageResource(R.drawable.ic_recive_mms);

            // The icon window wraps its image and is not focusable, so focus and key input stay
            // with the windows underneath it.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // With left and vertical-centre gravity, x is an offset from the left edge and y is an
            // offset from the vertical centre, so the icon starts a little below the middle of the
            // screen.
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            params.x = MrUtils.convertDiptoPix(getApplicationContext(), 10.0F);
            params.y = MrUtils.convertDiptoPix(getApplicationContext(), 100.0F);
            windowManager.addView(iv_msg, params);
            // lets the floating icon be dragged around the screen
            iv_msg.setOnTouchListener(new View.OnTouchListener() {
                // This refers to the same params object that was passed to addView, not a copy, so
                // each move changes the window's live layout.
                WindowManager.LayoutParams updatedParameters = params;
                double x;
                double y;
                double pressedX;
                double pressedY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window position and the finger's screen position are saved at
                            // press time, and each move adds the finger's change to them. For
                            // example, a window at x=30 pressed at rawX 200 and dragged to rawX
                            // 260 moves to x=90. Raw screen coordinates are used because the view
                            // itself moves with the finger.
                            x = updatedParameters.x;
                            y = updatedParameters.y;
                            pressedX = event.getRawX();
                            pressedY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            updatedParameters.x = (int) (x + (event.getRawX() - pressedX));
                            updatedParameters.y = (int) (y + (event.getRawY() - pressedY));
                            windowManager.updateViewLayout(iv_msg, updatedParameters);
                            break;
                        default:
                            break;
                    }
                    // Only the release of a drag beyond the touch slop is consumed, so a tap without
                    // dragging still reaches the click listener.
                    return event.getAction() == MotionEvent.ACTION_UP && Math.hypot(event.getRawX() - pressedX, event.getRawY() - pressedY)
                            > ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                }
            });

            iv_msg.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    SQLiteDatabase db = null;
                    Cursor cur = null;
                    try {
                        db = getApplication().openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
                        cur = db.rawQuery("SELECT * FROM DialogMsg", null);
                        cur.moveToLast();
                        // A preview is shown only if rows still exist at tap time. Any exception
                        // is swallowed, and the icon is removed in every case.
                        if (cur != null && cur.getCount() > 0) {
                            preivew_dialog();
                        }
                    } catch (Exception e) {
                    } finally {
                        if (cur != null) cur.close();
                        if (db != null) db.close();
                    }

                    windowManager.removeView(iv_msg);
                }
            });
        } else {
            // When the table is empty, no window is added and the service ends right away.
            this.stopSelf();
        }
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        this.stopSelf();

    }

    /**
     * These fields are set by preivew_dialog and read again by its click listeners, which run
     * after that method has returned.
     */
    String adspackage;
    String app_dir;
    String buttontxt;
    String comment;
    String msglink;
    int id;
    int countOfPrev;
    String type;
    String title;
    File dialog_ads_image_file = null;
    Intent dialog_intent = null;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager mWindowManager;
    private View root;
    String pkgname;
    Typeface tf;
    Typeface tf_bold;
    String bannerLink;

    public void preivew_dialog() {
        tf = MrUtils.getTypeface(getApplicationContext(), 1);
        tf_bold = MrUtils.getTypeface(getApplicationContext(), 2);

        // The app's directory on external storage, where the message image is looked up by row id.
        app_dir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getApplicationContext().getPackageName();

        SQLiteDatabase db = openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
        Cursor cur = db.rawQuery("SELECT * FROM DialogMsg", null);
        cur.moveToLast();

        // When the table is empty, the fields keep their earlier values: null strings and zero
        // numbers on the first call.
        if (cur != null && cur.getCount() > 0) {

            // _id and countOfPrev are read as strings and parsed, so a value that is not a number
            // throws NumberFormatException here.
            id = Integer.parseInt(cur.getString(cur.getColumnIndex("_id")));
            type = cur.getString(cur.getColumnIndex("type"));
            title = cur.getString(cur.getColumnIndex("title"));
            comment = cur.getString(cur.getColumnIndex("comment"));
            buttontxt = cur.getString(cur.getColumnIndex("buttontxt"));

            msglink = cur.getString(cur.getColumnIndex("msglink"));
            adspackage = cur.getString(cur.getColumnIndex("appPkgName"));
            pkgname = cur.getString(cur.getColumnIndex("targetPkgName"));
            countOfPrev = Integer.parseInt(cur.getString(cur.getColumnIndex("countOfPrev")));
        }
        cur.close();
        db.close();

        // A full-screen overlay that is not touch-modal. FLAG_ALT_FOCUSABLE_IM reverses how this
        // focusable window works with the input method.
        mLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        root = li.inflate(R.layout.dialog_message_layout, null);

        ImageView iv_dialog_exit_btn = (ImageView) root.findViewById(R.id.iv_dialog_exit_btn);
        TextView tv_dialog_ads_title = (TextView) root.findViewById(R.id.tv_dialog_ads_title);
        tv_dialog_ads_title.setTypeface(tf_bold);
        final ImageView iv_dialog_ads_image = (ImageView) root.findViewById(R.id.iv_dialog_ads_image);
        TextView tv_dialog_ads_comment = (TextView) root.findViewById(R.id.tv_dialog_ads_comment);
        tv_dialog_ads_comment.setTypeface(tf);
        TextView tv_dialog_btn = (TextView) root.findViewById(R.id.tv_dialog_btn);
        tv_dialog_btn.setTypeface(tf_bold);


        // An installed adspackage is opened through its launcher intent. Otherwise msglink is
        // viewed.
        if (MrUtils.isPackageExisted(getApplicationContext(), adspackage)) {
            dialog_intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(adspackage);
        } else {
            dialog_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msglink));
        }
        // an installed package without a launcher activity has no launch intent: msglink is viewed
        if (dialog_intent == null) {
            dialog_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msglink));
        }


        // When adspackage is installed and type is "1" or "2", the intent is kept as it is.
        // Otherwise, if pkgname is set, is not "none", has at least four characters and is
        // installed, the intent is limited to that package.
        if (MrUtils.isPackageExisted(getApplicationContext(), adspackage) && ("1".equals(type) || "2".equals(type))) {

        } else if ((pkgname != null && !pkgname.equals(""))
                && !pkgname.equals("none") && (pkgname.length() >= 4))

        {
            try {
                if (MrUtils.isPackageExisted(getApplicationContext(), pkgname)) {
                    dialog_intent.setPackage(pkgname);
                }
            } catch (Exception e) {
            }
        }
        // NEW_TASK is needed because the activity is started from a Service context, not from an
        // activity.
        dialog_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tv_dialog_ads_title.setText(Html.fromHtml(ArabicShaping.shape(title)));


        try {
            // For id 7 the file is app_dir + "/ads_image_7.jpg". If the file exists but cannot be
            // decoded, the image view stays visible without a bitmap. If the file is missing, the
            // view is hidden.
            dialog_ads_image_file = new File(app_dir + "/ads_image_" + id + ".jpg");
            if (dialog_ads_image_file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(dialog_ads_image_file.getAbsolutePath());

                if (bitmap != null) {
                    iv_dialog_ads_image.setImageBitmap(bitmap);
                }
            } else {
                iv_dialog_ads_image.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }


        tv_dialog_ads_comment.setText(Html.fromHtml(ArabicShaping.shape(comment)));
        // A click on the image reports the click to MrSubmitNotifyClickService with the row id,
        // then starts dialog_intent. If that throws, it opens msglink directly. After that, the
        // row and its image are deleted whatever showings remain, and the overlay and service are
        // ended.
        iv_dialog_ads_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updateIntent = new Intent(getApplicationContext(), MrSubmitNotifyClickService.class);
                updateIntent.putExtra("_id", id);
                startService(updateIntent);

                try {
                    startActivity(dialog_intent);
                } catch (Exception e) {

                    Intent tempDialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msglink));
                    tempDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tempDialogIntent);

                }


                SQLiteDatabase deleteDb = openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
                deleteDb.execSQL("DELETE FROM DialogMsg WHERE _id=" + id);
                deleteDb.close();
                try {
                    if (dialog_ads_image_file.exists()) {
                        dialog_ads_image_file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mWindowManager.removeView(root);
                MrFloatingService.this.stopSelf();
            }
        });


        // The button repeats the image's click handling exactly: report, launch with the msglink
        // fallback, delete the row and image, close.
        tv_dialog_btn.setText(Html.fromHtml(ArabicShaping.shape(buttontxt)));
        tv_dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updateIntent = new Intent(getApplicationContext(), MrSubmitNotifyClickService.class);
                updateIntent.putExtra("_id", id);
                startService(updateIntent);

                try {
                    startActivity(dialog_intent);
                } catch (Exception e) {

                    Intent tempDialogIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msglink));
                    tempDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tempDialogIntent);

                }


                SQLiteDatabase deleteDb = openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
                deleteDb.execSQL("DELETE FROM DialogMsg WHERE _id=" + id);
                deleteDb.close();
                try {
                    if (dialog_ads_image_file.exists()) {
                        dialog_ads_image_file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mWindowManager.removeView(root);
                MrFloatingService.this.stopSelf();
            }
        });


        // Closing only removes the overlay and stops the service. The row keeps whatever count the
        // code below stored.
        iv_dialog_exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mWindowManager.removeView(root);
                MrFloatingService.this.stopSelf();
            }
        });

        // each preview uses up one showing; the message is removed once none are left
        countOfPrev = countOfPrev - 1;
        // For example, a stored count of 3 becomes 2 and is written back. A count of 1 becomes 0,
        // and the row and its image file are deleted straight away, before the overlay is even
        // shown.
        if (countOfPrev > 0) {

            SQLiteDatabase updateDb = openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
            String strFilter = "_id=" + id;
            ContentValues args = new ContentValues();
            args.put("countOfPrev", countOfPrev);
            updateDb.update("DialogMsg", args, strFilter, null);
            updateDb.close();
        } else {
            SQLiteDatabase deleteDb = openOrCreateDatabase("AppData", Context.MODE_PRIVATE, null);
            deleteDb.execSQL("DELETE FROM DialogMsg WHERE _id=" + id);
            deleteDb.close();
            // The bitmap was already decoded above, so deleting the file here does not empty the
            // image view. A later click's existence check then finds no file to delete.
            try {
                if (dialog_ads_image_file.exists()) {
                    dialog_ads_image_file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        // The overlay is added only after the count update or delete, so the database state is
        // settled before the user can click.
        mWindowManager.addView(root, mLayoutParams);


    }

}
