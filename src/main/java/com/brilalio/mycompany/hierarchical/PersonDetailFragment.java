/*
 * Shows one person's contact card and lets the user dial them, email them, or save them as a
 * device contact. loadViews binds the layout widgets and registers this fragment as their click
 * listener, and configureViews then fills them from the PersonElement returned by getElement.
 * onClick sends each button to call, email or addOrUpdateContact. The contact path first looks the
 * phone number up in the contacts provider and, only when nothing matches, applies one batch that
 * inserts a raw contact with name, phone, email and, if the file exists, photo rows.
 */
package com.brilalio.mycompany.hierarchical;

import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilalio.mycompany.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.weltalor.util.Logger;
import org.weltalor.view.AsyncImageView;

public class PersonDetailFragment extends HierarchicalElementFragment
  implements View.OnClickListener {

  // Person layout elements
  protected TextView name;
  protected TextView position;
  protected AsyncImageView photo;
  protected ViewGroup photoLayout;
  protected Button email;
  protected Button call;
  protected ImageButton addContact;

	@Override
	protected void loadViews(View rootView, Bundle arguments) {
		// The base binding runs first; the fields below are looked up in the same inflated root
		// view.
		super.loadViews(rootView, arguments);

    // Person layout elements
    name         = (TextView) rootView.findViewById(R.id.name);
    position     = (TextView) rootView.findViewById(R.id.position);
    photo        = (AsyncImageView) rootView.findViewById(R.id.photo);
    // esto es para cargar las propiedades que quiero de la imagen
    photo.getInternalImageView().setAdjustViewBounds(true);
    photoLayout  = (ViewGroup) rootView.findViewById(R.id.photoLayout);
    call         = (Button) rootView.findViewById(R.id.call);
    email        = (Button) rootView.findViewById(R.id.email);
    addContact   = (ImageButton) rootView.findViewById(R.id.add_contact);
    // assign button onclick event handlers
    if (call != null)
      call.setOnClickListener(this);
    if (email != null)
      email.setOnClickListener(this);
    if (addContact != null)
      addContact.setOnClickListener(this);
	}
	@Override
	protected void configureViews() {
	  // The cast assumes this fragment only ever displays a PersonElement; any other element type
	  // would throw ClassCastException here.
	  PersonElement person = (PersonElement)getElement();

    // Person layout
    name.setText(person.getFullName().toUpperCase(Locale.GERMAN));
    position.setText(person.getPosition());
    // Null when the person has no bitmaps, which selects the bundled placeholder instead.
    String imagePath = person.getImagePath();
    if (imagePath != null) {
      photo.setImageBitmap(getManager().getBitmapManager(), imagePath);
    } else {
      photo.setImageResource(R.drawable.person_placeholder);
    }
    // The generator is seeded with the clock, so the background may change on every configureViews
    // call. nextInt can be negative: -3 % 2 is -1, so odd values of either sign pick bg_1, and
    // even values, including negative ones, pick bg_0.
    Random r = new Random(System.currentTimeMillis());
    if (r.nextInt()%2 == 0)
      photoLayout.setBackgroundResource(R.drawable.person_bg_0);
    else
      photoLayout.setBackgroundResource(R.drawable.person_bg_1);
  }

	@Override
	public int getLayoutResource() {
		return R.layout.fragment_person;
	}

	// Functionality and callbacks

  public void onClick(View v) {
    // Views are compared by identity against the bound fields; clicks from any other view do
    // nothing.
    if (v == call) {
      call();
    } else if (v == email) {
      email();
    } else if (v == addContact) {
      addOrUpdateContact();
    }
  }
  
  public void call() {
    PersonElement currentPerson = (PersonElement)getElement();
    // ACTION_DIAL only opens the dialer with the number filled in and places no call, so it needs
    // no call permission.
    Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL);
    callIntent.setData(Uri.parse("tel:" + currentPerson.getPhone()));
    try {
      startActivity(callIntent);
    } catch(android.content.ActivityNotFoundException ex) {
      // Thrown when no installed app handles the dial intent; the user sees a short error toast.
      Logger.except(this.getClass(), ex);
      Toast.makeText(getActivity(),
          R.string.call_error, Toast.LENGTH_SHORT)
          .show();
    }
  }

  public void email() {
    PersonElement currentPerson = (PersonElement)getElement();
    Intent mailIntent = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type narrows the chooser to apps that handle email messages.
    mailIntent.setType("message/rfc822");
    // EXTRA_EMAIL takes an array of recipients, here just the person's address.
    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {currentPerson.getEmail()});
    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
    mailIntent.putExtra(Intent.EXTRA_TEXT, "");
    try {
      // Wrapping in a chooser lets the user pick the mail app each time instead of using a saved
      // default.
      Intent chooser = Intent.createChooser(mailIntent, getString(R.string.email_choose));
      startActivity(chooser);
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(getActivity(),
          R.string.email_error, Toast.LENGTH_SHORT)
          .show();
    }
  }

  public void addOrUpdateContact() {
    // A contact is only added when no existing contact matches the phone number; an existing match
    // is left unchanged and the user is told so.
    if (!contactExists()) {
      addContact();
    } else {
      Toast.makeText(getActivity(),
        getString(R.string.contact_add_already_exists), Toast.LENGTH_SHORT)
        .show();
    }
  }

  public boolean contactExists() {
    PersonElement currentPerson = (PersonElement)getElement();
    // PhoneLookup matches by phone number. The number is URI-encoded so characters such as '+' or
    // '#' survive as a path segment.
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(currentPerson.getPhone()));
    final String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
    Cursor cur = getActivity().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
    try {
      // Any returned row counts as a match. The finally block closes the cursor even on the early
      // return.
      if (cur.moveToFirst()) {
        return true;
      }
    } finally {
      if (cur != null)
        cur.close();
    }
    return false;
  }

  protected void addContact() {
    PersonElement currentPerson = (PersonElement)getElement();
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // The raw contact insert is first in the list, so this index is 0; every later data row uses
    // it as a back reference to the new raw contact id.
    int rawContactInsertIndex = ops.size();
    ContentProviderOperation.Builder builder = ContentProviderOperation
        .newInsert(RawContacts.CONTENT_URI)
        .withValue(RawContacts.ACCOUNT_TYPE, null)
        .withValue(RawContacts.ACCOUNT_NAME, null);
    ops.add(builder.build());
    
    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Data.RAW_CONTACT_ID, rawContactInsertIndex)
        .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, currentPerson.getFullName())
        .build());
    ops.add(ContentProviderOperation
        .newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER, currentPerson.getPhone())
        .withValue(Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
        .build());
    ops.add(ContentProviderOperation
        .newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex)
        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
        .withValue(Email.DATA, currentPerson.getEmail())
        .withValue(Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
        .build());

    String imagePath = currentPerson.getImagePath();
    // The photo row is only added when the bitmap file exists; otherwise the contact is saved
    // without a picture.
    if (getBitmapManager().existsBitmapFile(imagePath)) {
      // guarda la imagen
      Bitmap bitmap = getBitmapManager().get(imagePath);

      ByteArrayOutputStream image = new ByteArrayOutputStream();
      // The bitmap is encoded as JPEG at quality 100, and the resulting bytes become the PHOTO
      // column value.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);
      
      ops.add(ContentProviderOperation
          .newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
          .withValue(Photo.PHOTO, image.toByteArray())
          .build());
    }

    // Atempts to insert
    try {
      // applyBatch runs the operations in list order and resolves the back references while it
      // applies them. Both exception types lead to the same error toast, and only a completed
      // batch shows the success message with the full name.
      getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
      Toast.makeText(getActivity(),
          getString(R.string.contact_add_success, currentPerson.getFullName()), Toast.LENGTH_SHORT)
          .show();
    } catch (RemoteException e) {
      Toast.makeText(getActivity(),
          getString(R.string.contact_add_error ), Toast.LENGTH_SHORT)
          .show();
    } catch (OperationApplicationException e) {
      Toast.makeText(getActivity(),
          getString(R.string.contact_add_error), Toast.LENGTH_SHORT)
          .show();
    }
  }
}
