package com.renmeno.mdc.phonebook;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renmeno.android.lib.InvitationEvent;
import com.renmeno.contacts.ContactManager;
import com.renmeno.contacts.Invitation;
import com.renmeno.mdc.MDService;
import com.renmeno.mdc.communicator.common.DividerItemDecoration;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;

import de.greenrobot.event.EventBus;

import java.util.Vector;

/**
 * The invitations of the contact manager: incoming ones to accept or reject, sent ones with their
 * status. A search lists users to invite in their place until the search text is cleared.
 */
public final class InvitationFragment extends SherlockFragment implements View.OnClickListener
{
	/** Asks for the invitations, or for the users matching key when it is not empty. */
	public static final class InvitationRefreshEvent
	{
		public final String key;

		public InvitationRefreshEvent(String key)
		{
			this.key = key;
		}
	}

	/** Invites the user of a search result, or accepts or rejects an incoming invitation. */
	public static final class InvitationAnswerEvent
	{
		public final Invitation invitation;
		public final boolean invite, accept;

		public InvitationAnswerEvent(Invitation invitation, boolean invite, boolean accept)
		{
			this.invitation = invitation;
			this.invite = invite;
			this.accept = accept;
		}
	}

	public static final class InvitationListEvent
	{
		public Vector invitations;
		public boolean searchResults;
	}

	RecyclerView recyclerView;
	Vector invitations = new Vector();
	boolean searchResults;
	private EditText searchInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.invitations, container, false);
		searchInput = (EditText) view.findViewById(R.id.invitationSearchInput);
		searchInput.setHint(AppConfig.getInstance().searchLabel);
		view.findViewById(R.id.invitationSearchButton).setOnClickListener(this);

		recyclerView = (RecyclerView) view.findViewById(R.id.invitationList);
		recyclerView.setLayoutManager(new LinearLayoutManager(getSherlockActivity()));
		recyclerView.setAdapter(new InvitationAdapter());
		recyclerView.addItemDecoration(new DividerItemDecoration(getSherlockActivity()));
		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().post(new InvitationRefreshEvent(searchInput.getText().toString().trim()));
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/** The search button. */
	@Override
	public void onClick(View v)
	{
		EventBus.getDefault().post(new InvitationRefreshEvent(searchInput.getText().toString().trim()));
	}

	public void onEventBackgroundThread(InvitationRefreshEvent event)
	{
		InvitationListEvent listEvent = new InvitationListEvent();
		listEvent.searchResults = event.key.length() > 0;
		listEvent.invitations = listEvent.searchResults ? contactManager().searchContacts(event.key)
				: contactManager().refreshContacts();
		EventBus.getDefault().post(listEvent);
	}

	/** After an invitation is queued, the update clears the search, so the list shows the invitations again. */
	public void onEventBackgroundThread(InvitationAnswerEvent event)
	{
		if (event.invite) {
			if (contactManager().addInvite(event.invitation, AppConfig.getInstance().invitationText)) {
				EventBus.getDefault().post(InvitationEvent.InvitationEventUpdate);
			}
		} else {
			contactManager().sendInviteResponse(event.invitation, event.accept);
		}
	}

	public void onEventMainThread(InvitationListEvent event)
	{
		invitations = event.invitations;
		searchResults = event.searchResults;
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/** An update reloads the invitations; an error is shown. */
	public void onEventMainThread(InvitationEvent event)
	{
		String message = null;
		switch (event) {
		case InvitationEventUpdate:
			searchInput.setText("");
			EventBus.getDefault().post(new InvitationRefreshEvent(""));
			break;
		case InvitationEventErrorContactExists:
			message = getString(R.string.invitation_contact_exists);
			break;
		case InvitationEventErrorInviteExists:
			message = getString(R.string.invitation_invite_exists);
			break;
		case InvitationEventErrorUserDeleted:
			message = getString(R.string.invitation_user_deleted);
			break;
		case InvitationEventErrorNetwork:
			message = AppConfig.getInstance().networkErrorText;
			break;
		}
		if (message != null) {
			MessageDialog.showMessage(getSherlockActivity(), getString(R.string.communicator_name), message);
		}
	}

	static ContactManager contactManager()
	{
		return MDService.getInstance().getManager().getContactManager();
	}

	/**
	 * Status text of an invitation: incoming and unanswered, sent (or queued), accepted or
	 * rejected.
	 */
	String statusText(Invitation invitation)
	{
		switch (invitation.status) {
		case 2:
			return AppConfig.getInstance().acceptedText;
		case -1:
			return AppConfig.getInstance().rejectedText;
		default:
			return invitation.direction == 1 ? AppConfig.getInstance().invitationText
					: getString(R.string.invitation_sent);
		}
	}

	final class InvitationAdapter extends RecyclerView.Adapter
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.invitation_item, parent, false)) {
			};
		}

		/**
		 * A search result offers to invite; an incoming unanswered invitation offers to accept or
		 * reject.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final Invitation invitation = (Invitation) invitations.get(position);
			final boolean invite = searchResults;
			View row = holder.itemView;
			((TextView) row.findViewById(R.id.invitationNameLbl)).setText(invitation.displayName);
			((TextView) row.findViewById(R.id.invitationEmailLbl)).setText(invitation.email);
			TextView status = (TextView) row.findViewById(R.id.invitationStatusLbl);
			status.setText(searchResults ? "" : statusText(invitation));
			Button accept = (Button) row.findViewById(R.id.invitationAcceptButton);
			Button reject = (Button) row.findViewById(R.id.invitationRejectButton);
			boolean answerable = !searchResults && invitation.direction == 1 && invitation.status == 0;
			accept.setVisibility(searchResults || answerable ? View.VISIBLE : View.GONE);
			reject.setVisibility(answerable ? View.VISIBLE : View.GONE);
			accept.setText(searchResults ? getString(R.string.invitation_invite) : AppConfig.getInstance().allowText);
			reject.setText(AppConfig.getInstance().denyText);
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					EventBus.getDefault().post(new InvitationAnswerEvent(invitation, invite, true));
				}
			});
			reject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					EventBus.getDefault().post(new InvitationAnswerEvent(invitation, false, false));
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return invitations.size();
		}
	}
}
