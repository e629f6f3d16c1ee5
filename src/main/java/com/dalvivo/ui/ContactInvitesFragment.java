/*
 * Offers the user a short list of contacts to invite, drawn at random from the device's address
 * book. On phones it reads contacts that have a phone number and sends invites by SMS; on tablets
 * it reads email addresses and opens an email chooser. mAllContacts works as a pool: each draw
 * removes the picked contact, and the displayed list holds at most ten of them. When a row's
 * invite or skip button is tapped, that row's Contact is overwritten with a fresh draw from the
 * pool, or removed once the pool is empty, and the adapter redraws.
 */
package com.dalvivo.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.model.Contact;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

import java.util.ArrayList;
import java.util.Random;

public class ContactInvitesFragment extends ListFragment {
	private static final String TAG =
			ContactInvitesFragment.class.getSimpleName();

	private ArrayList<Contact> mAllContacts, mDisplayContacts;
	private ContactAdapter mContactAdapter;
	private ListView mListView;
	private boolean isTablet;

	/**
	 * The number of rows shown at once when the address book has enough contacts.
	 */
	public static final int contactDisplaySize = 10;

	/**
	 * The selection for the phone query, which keeps only rows of contacts flagged as having a
	 * number.
	 */
	private static final String PHONE_SELECTION =
			CommonDataKinds.Phone.HAS_PHONE_NUMBER+"='1'";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Util.isTablet()) {
			// Whether the device is a tablet decides both which data is read here and, in the
			// click handler, whether invites go by email or SMS.
			mAllContacts = fetchAllEmailContact();
		} else {
			mAllContacts = fetchAllPhoneContact();			
		}
		// This must run after mAllContacts is filled, because it draws from that pool.
		mDisplayContacts = fetchRandomContacts(contactDisplaySize);
		mContactAdapter = new ContactAdapter(getActivity(), mDisplayContacts);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(
				R.layout.fragment_contact_invites, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		View headerView = getActivity().getLayoutInflater().inflate (
				R.layout.view_contact_invites_header, null);
		// The header is added before the adapter is set, which ListView requires on older platform
		// releases.
		getListView().addHeaderView(headerView);

		if(Util.isTablet()) {
			// Tablets invite by email, so the SMS rate notice does not apply to them.
			TextView smsRateText = (TextView) headerView.findViewById(R.id.sms_rate_text);
			smsRateText.setVisibility(View.GONE);
		}

		setListAdapter(mContactAdapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	private ArrayList<Contact> fetchAllPhoneContact(){

		ArrayList<Contact> arrContacts = new ArrayList<Contact>();
		
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		// Each row of the Phone table is one phone number, so a contact with two numbers yields
		// two entries; results are sorted by display name.
		Cursor cur = getActivity()
				.getApplicationContext().getContentResolver()
				.query(uri,  new String[]{ CommonDataKinds.Phone.NUMBER,
						CommonDataKinds.Phone.DISPLAY_NAME, Phone._ID},
						PHONE_SELECTION, null,
						CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

		cur.moveToFirst();

		while (!cur.isAfterLast())
		{				
			String contactNumber = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
			String contactName = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
			String contactId = cur.getString(cur.getColumnIndex(Phone._ID));
			Contact phoneContactInfo = new Contact();

			phoneContactInfo.setPhone(contactNumber);
			phoneContactInfo.setFullName(contactName);
			phoneContactInfo.setId(contactId);

			if(phoneContactInfo != null) {
				arrContacts.add(phoneContactInfo);
			}
			
			cur.moveToNext();
		}
		
		cur.close();
		
		return arrContacts;
	}
	
	private ArrayList<Contact> fetchAllEmailContact(){

		ArrayList<Contact> arrContacts = new ArrayList<Contact>();

		Uri uri = CommonDataKinds.Email.CONTENT_URI;
		// No selection is passed, so every email row is read, and each address becomes its own
		// entry.
		Cursor cur = getActivity()
				.getApplicationContext().getContentResolver()
				.query(uri,  new String [] { CommonDataKinds.Email.DATA, CommonDataKinds.Email.DISPLAY_NAME, Email._ID}, null, null,
						CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC");

		cur.moveToFirst();

		while (!cur.isAfterLast())
		{				
			String contactEmail = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DATA));
			String contactName = cur.getString(cur.getColumnIndex(CommonDataKinds.Email.DISPLAY_NAME));
			String contactId = cur.getString(cur.getColumnIndex(Email._ID));
			
			Contact emailContactInfo = new Contact();
			emailContactInfo.setPrimaryEmail(contactEmail);
			if(contactName == null) {
				// A contact without a display name is listed under its email address.
				contactName = contactEmail;
			}
			emailContactInfo.setFullName(contactName);
			emailContactInfo.setId(contactId);

			if(emailContactInfo != null) {
				arrContacts.add(emailContactInfo);
			}

			cur.moveToNext();
		}
		
		cur.close();
		
		return arrContacts;
	}

	private ArrayList<Contact> fetchRandomContacts(int collectionSize){
		int contactCount = mAllContacts.size();		
		ArrayList<Contact> arrContacts = new ArrayList<Contact>();

		// With fewer contacts than requested, the whole pool is shown as it is, and the displayed
		// list is then the same object as mAllContacts. Example: 25 contacts and a size of 10 draw
		// 10 and leave 15 in the pool; exactly 10 contacts also draw all 10, which empties the
		// pool.
		if(collectionSize > contactCount) {
			arrContacts = mAllContacts;
		} else {
			for (int i = 0; i < collectionSize; i++) {
				arrContacts.add(getRandomContact());
			}
		} 

		return arrContacts;
	}

	private Contact getRandomContact() {
		Random random = new Random();
		// nextInt needs a positive bound, so callers must make sure the pool is not empty;
		// removing the picked entry means the same pool entry is never drawn twice.
		int randomInt = random.nextInt(mAllContacts.size());
		Contact aContact = mAllContacts.get(randomInt);
		mAllContacts.remove(randomInt);

		return aContact;
	}
	
	private class ContactAdapter extends ArrayAdapter<Contact> {

		private LayoutInflater mInflater;

		public ContactAdapter(Context context, ArrayList<Contact> arrContacts) {
			super(context, 0, arrContacts);
			mInflater = LayoutInflater.from(context);
		}

		private class ViewHolder {

			TextView fullnameText;
			ImageView addButton, passButton; 
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Contact contact = getItem(position);

			// Reuse layout, or inflate new layout.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.view_contact_invites_list_item, parent, false);
			}

			// A new holder is built and the listeners are reattached on every call, so a recycled
			// row always acts on the contact at this position.
			ViewHolder holder = new ViewHolder();

			holder.fullnameText = (TextView) convertView.findViewById(R.id.contact_name);
			holder.fullnameText.setText(contact.getFullName());

			holder.addButton = (ImageView) convertView.findViewById(R.id.invite_button_add);
			holder.addButton.setOnTouchListener(new DalvivoOnTouchListener(Color.TRANSPARENT));
			holder.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_ADD_FRIENDS, DalvivoTracker.ACTION_INVITE, contact.getFullName(), 1L);
					String textMessage;

					// Guests get a message without a name, and members get one that includes their
					// own name.
					if ("guest".equals(Dalvivo.getCurrentUser().membershipStatus)) {
						textMessage = getString(R.string.invite_friends_text_message_guest);
					} else {
						textMessage = getString(R.string.invite_friends_text_message, Dalvivo.getCurrentUser().name);
					}

					if (Util.isTablet()) {
						Log.v(TAG, "About to send an email to " + contact.getPrimaryEmail());
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {contact.getPrimaryEmail()});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "You are invited to join Dalvivo!");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textMessage);
						startActivity(Intent.createChooser(emailIntent, "Send Email"));
					} else {
						Log.v(TAG, "About to send a text message to " + contact.getFullName() + " with phone = " + contact.getPhone() + "message = " + textMessage);
						SmsManager sms = SmsManager.getDefault();
						// The SMS is sent directly, with no sent or delivery callbacks.
						sms.sendTextMessage(contact.getPhone(), null, textMessage, null, null);
					}

					// The tapped row is refilled after an invite as well as after a skip, so both
					// buttons move the row on to another contact.
					replaceContact(contact);
					notifyDataSetChanged();
				}
			});

			holder.passButton = (ImageView) convertView.findViewById(R.id.invite_button_skip);
			holder.passButton.setOnTouchListener(new DalvivoOnTouchListener(Color.TRANSPARENT));
			holder.passButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_ADD_FRIENDS, DalvivoTracker.ACTION_DISMISS, contact.getFullName(), 1L);
					replaceContact(contact);
					notifyDataSetChanged();
				}
			});

			convertView.setTag(holder);

			return convertView;
		}

		private void replaceContact(Contact aContact) {
			
			if (mAllContacts.size() > 0) {
				
				Contact c = getRandomContact();
				
				// The displayed Contact is overwritten field by field, so the row keeps its place
				// and shows the newly drawn person.
				aContact.setPhone(c.getPhone());
				aContact.setFullName(c.getFullName());
				aContact.setId(c.getId());
				aContact.setPrimaryEmail(c.getPrimaryEmail());
			
			} else {
				// Once the pool is empty, the row itself is removed and the list shrinks.
				remove(aContact);
			}
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}

	}
}
