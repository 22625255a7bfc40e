/*
 * Shows a small rating dialog with three answer buttons and a close icon. onCreate picks the
 * style, onCreateDialog removes the title and makes the window background transparent, and
 * onCreateView inflates the layout, binds the fields through ButterKnife and makes this fragment
 * the click listener for all four views. Each answer adds a matching page into R.id.container of
 * the fragment manager that showed the dialog, records it on the back stack and closes the dialog.
 */
package com.melrator.stream.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Profile.FAQFragment;
import com.melrator.stream.Profile.SendSuggestionFragment;
import com.melrator.stream.Profile.SupportLoveFragment;
import com.melrator.stream.R;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {

    private AppCompatActivity activity;

    /**
     * Package-private so the view binder can assign these fields directly.
     */
    @Bind(R.id.love)
    Button love;
    @Bind(R.id.dislike)
    Button dislike;
    @Bind(R.id.confused)
    Button confused;
    @Bind(R.id.close)
    ImageView close;


    public RateDialogFragment() {

    }

    public static RateDialogFragment newInstance() {
        return new RateDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies its style when it builds the dialog, so setStyle has to run here
        // in onCreate, before onCreateDialog.
        setStyle(STYLE_NO_TITLE, R.style.RateDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window receives its content, which is why it is
        // done here on the fresh dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.ProfileDialogAnimation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container this returns the inflated layout; with a non-null one the layout
        // is attached to it and the container is returned.
        View view = inflater.inflate(R.layout.fragment_support_dialog, container);
        // Must run before the listeners below are set, since the four fields stay null until then.
        ButterKnife.bind(this, view);

        love.setOnClickListener(this);
        confused.setOnClickListener(this);
        dislike.setOnClickListener(this);
        close.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through and do nothing. Each answer calls dismiss() after its
        // transaction; the close icon only calls dismiss().
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.love:
                // The transaction is committed before dismiss(), so the page added to
                // R.id.container remains after the dialog goes away and Back removes it.
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, SupportLoveFragment.newInstance());
                ft.addToBackStack("SupportLoveFragment");
                ft.commit();
                dismiss();
                break;
            case R.id.confused:
                FragmentManager fm2 = getFragmentManager();
                FragmentTransaction ft2 = fm2.beginTransaction();
                ft2.add(R.id.container, FAQFragment.newInstance());
                ft2.addToBackStack("FAQFragment");
                ft2.commit();
                dismiss();
                break;
            case R.id.dislike:
                FragmentManager fm3 = getFragmentManager();
                FragmentTransaction ft3 = fm3.beginTransaction();
                // Passes 1 to SendSuggestionFragment.newInstance; the other two answers create
                // their pages with no argument.
                ft3.add(R.id.container, SendSuggestionFragment.newInstance(1));
                ft3.addToBackStack("SendSuggestionFragment");
                ft3.commit();
                dismiss();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be castable to AppCompatActivity, otherwise attach fails with ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }
}
