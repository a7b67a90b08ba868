/*
 * Shows a company's contact card as a dialog, with a logo, title, formatted address and buttons to
 * call or mail. onCreateDialog inflates a custom title view and a content layout and looks up the
 * child views. configureViews then fills them from the company's ContactDescriptor, which it gets
 * from the hosting application. The background comes from the company's cell color and the text
 * color from its cell font color.
 */
package com.brilalio.mycompany.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brilalio.mycompany.ICompanyActivity;
import com.brilalio.mycompany.ICompanyApplication;
import com.brilalio.mycompany.R;
import com.brilalio.mycompany.model.Company;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import org.weltalor.bitmap.IndexedBitmaps;
import org.weltalor.util.FrequentIntents;
import org.weltalor.view.ViewUtils;

public class ContactFragment extends SherlockDialogFragment
{
	protected ViewGroup contentView, contentLayout;
	
	protected ImageView logo;
	protected TextView title, address;
	protected Button email, call;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	    
	    // inflate custom title view:
	    RelativeLayout titleView = new RelativeLayout(getActivity());
	    getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_title, titleView);
	    alertDialogBuilder.setCustomTitle(titleView);
	    // inflate custom content view:
	    contentView = new RelativeLayout(getActivity());
	    getActivity().getLayoutInflater().inflate(R.layout.fragment_contact, contentView);
	    // All lookups must come before configureViews, which uses every one of these fields.
	    contentLayout = (ViewGroup) contentView.findViewById(R.id.contentLayout);
	    logo = (ImageView) contentView.findViewById(R.id.logo);
	    title = (TextView) contentView.findViewById(R.id.title);
	    address = (TextView) contentView.findViewById(R.id.address);
	    email = (Button) contentView.findViewById(R.id.email);
	    call = (Button) contentView.findViewById(R.id.call);
	    alertDialogBuilder.setView(contentView);
	    
	    configureViews();
	    
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    return alertDialog;
	}
	
	protected void configureViews()
	{
		// The descriptor is final so the click listeners can read its phone and mail when a button
		// is pressed.
		final ContactDescriptor d = getCompany().getContactDescriptor();
		
		Drawable background = getCompany().getCellColor().getDrawable();
		ViewUtils.SetBackgroundDrawable(contentLayout, background);
		
		title.setText(d.getTitle());
		address.setText(getFormattedAddress(d));
		
		call.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// Dials the stored number, in which any plus sign was already replaced with 00.
				FrequentIntents.CallPhone(getActivity(), d.getPhone());
			}
		});
		
		email.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The mail opens with the subject from the string resource and an empty body.
				FrequentIntents.SendEmail(getActivity(), d.getMail(), getString(R.string.email_subject), "");
			}
		});
		
		IndexedBitmaps images = d.getBitmaps();
		// Only the first bitmap is shown; with none, the logo is GONE and takes no space.
		if(images.size() > 0)
		{
			logo.setVisibility(View.VISIBLE);
			logo.setImageBitmap(images.getAt(0));
		}
		else
			logo.setVisibility(View.GONE);
		
		// Title and address share the first color of the cell font color spec.
		int foreColor = getCompany().getCellFontColor().getFirstColor();
		title.setTextColor(foreColor);
		address.setTextColor(foreColor);
	}
	
	protected String getFormattedAddress(ContactDescriptor d)
	{
		// Example: "Main St 5\n12345 Town\nCountry". Fields missing from the descriptor are left
		// out, and so are lines left empty.
		Joiner words = Joiner.on(" ").skipNulls();
		// Trace: street null, number "5", zip "12345", city null, country null gives "5\n12345".
		// skipNulls drops only nulls, so emptyToNull turns a line whose two parts were both null
		// into null.
		return Joiner.on("\n").skipNulls().join(
				Strings.emptyToNull(words.join(d.getAddressStreet(), d.getAddressNumber())),
				Strings.emptyToNull(words.join(d.getAddressZip(), d.getAddressCity())),
				d.getAddressCountry());
	}
	
	protected ICompanyApplication getCompanyApplication()
	{
		// The cast requires the application object to implement ICompanyApplication, or it throws
		// ClassCastException.
		return (ICompanyApplication) getActivity().getApplication();
	}
	
	protected ICompanyActivity getCompanyActivity()
	{
		// The cast requires the hosting activity to implement ICompanyActivity.
		return (ICompanyActivity) getActivity();
	}
	
	protected Company getCompany()
	{
		return getCompanyApplication().getCompany();
	}
}
