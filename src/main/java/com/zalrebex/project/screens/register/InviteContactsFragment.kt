/*
 * Lets the user pick phone contacts to invite by SMS during registration. LoadListAsync loads
 * device contacts off the main thread into itemsList, which holds every loaded item, and
 * multiSelectArrayList, the list shown and filtered by search. Taps on rows toggle selection and
 * keep selectedList (the horizontal strip), alreadySelectedContactArrayList, selectedCount and
 * each item's isSelected flag in step. A contact with several numbers first picks one in a dialog,
 * and the choice is stored in fvNumbers. The floating button starts ActionButtonClickAsync, which
 * joins the chosen numbers and hands them with the invitation text to inviteBySMS, then asks the
 * host activity to finish.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.utils.ZangiContactUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.FragmentWithToolBar
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.AlertDialogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference
import com.zalrebex.project.R

class InviteContactsFragment : FragmentWithToolBar(), MultiSelectHorizontalAdapter.MultiSelectHorizontalAdapterDelegate {


    /**
     * Raised on each selection and lowered on each deselection. Only inviteLogic reads it, to
     * enable or disable the floating button.
     */
    private var selectedCount = 0
    /**
     * The contacts that are currently selected. LoadListAsync compares loaded contacts against it
     * by identifire to pre-mark them as selected.
     */
    var alreadySelectedContactArrayList: MutableList<Contact>? = null

    /**
     * The list shown in the vertical adapter, rewritten by search. It stays null until
     * LoadListAsync finishes, and until then row clicks return early.
     */
    private var multiSelectArrayList: MutableList<MultiSelectListItem>? = null
    /**
     * The full, unfiltered list. Search builds its results from it, and the done task scans it, so
     * selections hidden by the current filter are still invited.
     */
    private var itemsList: MutableList<MultiSelectListItem> = mutableListOf<MultiSelectListItem>()

    private lateinit var rootView: InviteContactsFragmentView

    /**
     * Set from the "deepLink" argument. When it is null, the done task sends no invitation but
     * still reports success.
     */
    private var deepLink: String? = null

    /**
     * Backs the horizontal strip, in the order in which contacts were selected.
     */
    var selectedList: MutableList<MultiSelectListItem>? = null
    var horizontalRecyclerAdapter: MultiSelectHorizontalAdapter? = null
    var layoutManagerHorizontal: LinearLayoutManager? = null
    var multiSelectRecyclerAdapter: MultiSelectRecyclerAdapterFromRegistration? = null

    /**
     * Called from ActionButtonClickAsync.onPostExecute after a successful run. The cast requires
     * the host to be LoginActivity.
     */
    private fun finishActivityFromResult() {
        if (activity != null) {
            (activity as LoginActivity).showScreen(
                LoginActivity.ScreenEnum.FINISH_ACTIVITY_WITH_RESULT
            )
        }
    }

    /**
     * Must run after rootView is assigned in onCreateView. selectedList is created before the
     * horizontal adapter because that adapter is built on that same list.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initData() {
        alreadySelectedContactArrayList = ArrayList()
        selectedList = ArrayList()
        multiSelectRecyclerAdapter = MultiSelectRecyclerAdapterFromRegistration(activity)
        rootView.verticalRecyclerView.adapter = multiSelectRecyclerAdapter

        // Returning false lets the touch continue to the list, so scrolling and row clicks still
        // work after the keyboard is hidden.
        rootView.verticalRecyclerView.setOnTouchListener({ view, _ ->
            hideKeyPad(view)
            false
        })

        // Without a context the horizontal adapter stays null, and the strip is given a null
        // adapter.
        if (context != null) {
            horizontalRecyclerAdapter = MultiSelectHorizontalAdapter(context!!, selectedList!!)
            // The delegate is passed as a WeakReference so the adapter does not keep the fragment
            // alive. Chip taps come back through clickHorizontalList.
            horizontalRecyclerAdapter!!.setDelegate(WeakReference(this))
        }
        rootView.horizontalRecyclerView.adapter = horizontalRecyclerAdapter
        layoutManagerHorizontal =
            rootView.horizontalRecyclerView.getLayoutManager() as LinearLayoutManager?

        multiSelectRecyclerAdapter?.setOnItemClickListener(object :
            MultiSelectRecyclerAdapterFromRegistration.OnItemClick {
            // klu is used as an index into multiSelectArrayList, which is the current filtered
            // list.
            override fun onItemClickListener(view: CustomCheckBox, klu: Int, contact: Contact) {
                if (multiSelectArrayList == null) {
                    return
                }

                val mContact: MultiSelectListItem = multiSelectArrayList!![klu]
                // Only an unselected contact with more than one number opens the chooser.
                // Deselecting such a contact takes the plain branch below and leaves its fvNumbers
                // entry in place.
                if ((!mContact.isSelected) && (mContact.contact.contactNumbers.size > 1)) {
                    // Contacts with several numbers pick the number in a dialog first
                    inviteLogic(mContact, rootView.floatingActionButton, view)
                    return
                } else {
                    // Deselect path. The strip and button are first made visible, then hidden
                    // again if removing this contact empties the strip.
                    if (mContact.isSelected) {
                        visiableActionButtonAndHorizontalList()
                        if (selectedList != null) {
                            if (selectedList!!.contains(mContact)) {
                                selectedList!!.remove(mContact)
                                if (selectedList != null && selectedList!!.size == 0) {
                                    rootView.horizontalRecyclerView.visibility = View.GONE
                                    rootView.floatingActionButton.visibility = View.GONE
                                } else {
                                    horizontalRecyclerAdapter?.setItemList(selectedList!!)
                                }
                            }
                        }
                        view.setCheked(false)
                        mContact.isSelected = false
                        selectedCount--
                        alreadySelectedContactArrayList?.remove(mContact.contact)
                    } else {
                        // Select path. The contact is appended to the strip, which is then
                        // scrolled to its last chip.
                        visiableActionButtonAndHorizontalList()
                        selectedList?.add(mContact)
                        if (selectedList != null) {
                            if (selectedList!!.size == 0) {
                                rootView.horizontalRecyclerView.visibility = View.GONE
                                rootView.floatingActionButton.visibility = View.GONE
                            } else {
                                horizontalRecyclerAdapter?.setItemList(selectedList!!)
                                // Posted to the main thread. It refreshes the newest chip and
                                // scrolls to it with a 2-pixel offset, so the chip just added is
                                // in view.
                                mainThread {
                                    horizontalRecyclerAdapter?.notifyItemChanged(selectedList!!.size - 1)
                                    layoutManagerHorizontal?.scrollToPositionWithOffset(selectedList!!.size - 1, 2)
                                }
                            }
                        }
                        view.setCheked(true)
                        mContact.isSelected = true
                        alreadySelectedContactArrayList?.add(mContact.contact)
                        selectedCount++
                    }
                }
                // The whole vertical list is redrawn so every row's checkbox follows its item's
                // isSelected flag.
                mainThread {
                    multiSelectRecyclerAdapter?.notifyDataSetChanged()

                }
            }
        })
        // A new tap cancels the previous done task with cancel(false). A doInBackground that is
        // already running still finishes, but AsyncTask then calls onCancelled instead of
        // onPostExecute.
        rootView.floatingActionButton.setOnClickListener({
            if (doneAsyncTask != null && !doneAsyncTask!!.isCancelled) {
                doneAsyncTask!!.cancel(false)
            }
            doneAsyncTask = ActionButtonClickAsync(this)
            (doneAsyncTask as ActionButtonClickAsync).executeOnExecutor(MainApplication.requestServiceExecutor)
        })
    }

    // Number chosen for each contact with several numbers, keyed by contact identifier
    private var fvNumbers = HashMap<String, String>()

    /**
     * Shows the numbers of mContact in a dialog. Picking one stores it in fvNumbers and then
     * toggles the selection the same way the row click does. Closing the dialog without a pick
     * changes nothing. When reached from the row click the contact is unselected, so a pick takes
     * the select branch.
     */
    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun inviteLogic(mContact: MultiSelectListItem, floatingActionButton: FloatingActionButton, chkSelected: CustomCheckBox) {
        val dialog = AlertDialogUtils.getAlertDialog(context)
        dialog.setTitle(R.string.choose_number)
        val adapter = AledtDialogAdapter(context, mContact.contact, AledtDialogAdapter.LOAD_TYPE.ALL)
        adapter.setInvite(true)

        dialog.setAdapter(adapter,
            { dialog: DialogInterface?, which1: Int ->
                if (mContact.contact != null && mContact.contact.contactNumbers[which1].number != null) {
                    val contactNumber = mContact.contact.contactNumbers[which1].number
                    fvNumbers[mContact.contact.identifire] = contactNumber.orEmpty()
                    if (mContact.isSelected) {
                        if (selectedList != null) {
                            if (selectedList!!.contains(mContact)) {
                                selectedList!!.remove(mContact)

                                if (selectedList != null && selectedList!!.size == 0) {
                                    rootView.horizontalRecyclerView.visibility = View.GONE
                                    floatingActionButton.visibility = View.GONE
                                } else {
                                    horizontalRecyclerAdapter?.setItemList(selectedList!!)
                                }
                            }
                        }
                        chkSelected.setCheked(false)
                        mContact.setSelected(false)
                        selectedCount--
                        alreadySelectedContactArrayList?.remove(mContact.contact)
                    } else {
                        if (floatingActionButton.visibility == View.GONE) {
                            floatingActionButton.visibility = View.VISIBLE
                        }
                        rootView.horizontalRecyclerView.visibility = View.VISIBLE
                        selectedList?.add(mContact)
                        horizontalRecyclerAdapter?.setItemList(selectedList!!)
                        chkSelected.setCheked(true)
                        mContact.setSelected(true)
                        alreadySelectedContactArrayList?.add(mContact.contact)
                        selectedCount++
                    }
                    // The button is enabled only while selectedCount is above zero. For example,
                    // the first pick moves the count from 0 to 1 and enables it.
                    if (selectedCount > 0) {
                        floatingActionButton.isClickable = true
                        floatingActionButton.isEnabled = true
                    } else {
                        floatingActionButton.isClickable = false
                        floatingActionButton.isEnabled = false
                    }
                    multiSelectRecyclerAdapter!!.notifyDataSetChanged()
                }
            })
        // The dialog is created and shown before its window is resized. The width comes from
        // AlertDialogUtils and the height wraps the content.
        val create = dialog.create()
        create.show()
        val window = create.window
        window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Runs on MainApplication.mainExecutor2. Each run's onPostExecute appends its results to
     * itemsList.
     */
    private fun loadList() {
        LoadListAsync(this).executeOnExecutor(MainApplication.mainExecutor2)
    }

    /**
     * A null or empty text restores the full list. Otherwise a contact is kept if any of its
     * numbers' fullNumber, number or e164Number starts with the text, or if its name does,
     * ignoring case in each test. The name check sits inside the number loop, so a contact without
     * numbers never appears in search results.
     */
    private fun loadSearchContact(text: String?) {
        val tmpList: MutableList<MultiSelectListItem> = mutableListOf<MultiSelectListItem>()
        if ((text == null) || text.isEmpty()) {
            // A list that already has the same size as itemsList is taken to be the full list and
            // is left as it is.
            if (multiSelectArrayList != null && multiSelectArrayList!!.size != itemsList.size) {
                multiSelectArrayList!!.clear()
                multiSelectArrayList!!.addAll(itemsList)
            }
        } else {
            if (multiSelectArrayList != null) {
                for (item in itemsList) {
                    val contact = item.contact
                    var name = contact?.name
                    // The name falls back to displayName, then to firstName and lastName joined
                    // with no space. A null part becomes the text "null", so firstName "Ann" with
                    // no lastName gives "Annnull".
                    if (name == null || name.length == 0) {
                        name = contact?.displayName
                    }
                    if (name == null || name.length == 0) {
                        name = "" + contact?.firstName + contact?.lastName
                    }
                    val contactNumers = contact?.contactNumbers
                    if (contactNumers != null) {
                        for (contactNumber in contactNumers) {
                            val fullNumberMatches = contactNumber.fullNumber?.startsWith(text, true)
                            if (fullNumberMatches == true) {
                                tmpList.add(item)
                                break
                            }
                            val numberMatches = contactNumber.number?.startsWith(text, true)
                            if (numberMatches == true) {
                                tmpList.add(item)
                                break
                            }
                            val e164Matches = contactNumber.e164Number?.startsWith(text, true)
                            if (e164Matches == true) {
                                tmpList.add(item)
                                break
                            }
                            if (name == null || name.isEmpty()) {
                                continue
                            }
                            // A name shorter than the text cannot start with it, so the comparison
                            // is skipped.
                            if (name.length < text.length) {
                                continue
                            }
                            val startsWith = name.startsWith(text, true)
                            if (startsWith) {
                                tmpList.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // The shown list is emptied and refilled in place rather than replaced, so the adapter
            // keeps the same list instance.
            if (multiSelectArrayList != null) {
                multiSelectArrayList!!.clear()
                multiSelectArrayList!!.addAll(tmpList)
            }
        }
        // The adapter receives the same list instance that the row click indexes into.
        multiSelectArrayList?.let { multiSelectRecyclerAdapter?.setList(it) }
    }

    @SuppressLint("RestrictedApi")
    private fun visiableActionButtonAndHorizontalList() {
        if (rootView.floatingActionButton.visibility == View.GONE) {
            rootView.floatingActionButton.visibility = View.VISIBLE
        }
        rootView.horizontalRecyclerView.visibility = View.VISIBLE
    }

    /**
     * A tap on a chip deselects that contact. The work is posted to the main thread, and position
     * indexes selectedList at the time it runs. The button's enabled state is not changed here.
     */
    @SuppressLint("RestrictedApi")
    override fun clickHorizontalList(position: Int) {
        mainThread {
            val removeContact: MultiSelectListItem? = selectedList?.get(position)
            if (removeContact != null) {
                selectedList?.remove(removeContact)
                removeContact.isSelected = false
                selectedCount--
                alreadySelectedContactArrayList?.remove(removeContact.contact)
            }
            if (selectedList != null) {
                if (selectedList!!.size == 0) {
                    rootView.horizontalRecyclerView.visibility = View.GONE
                } else {
                    horizontalRecyclerAdapter?.setItemList(selectedList!!)
                }
            }
            // The vertical rows are not refreshed as a whole. Only the matching row in the current
            // filtered list is redrawn, and a row hidden by search is not.
            if (multiSelectArrayList != null) {
                for (i in multiSelectArrayList!!.indices) {
                    val contact = multiSelectArrayList!![i]
                    // Matches by equality with the removed strip item, so its row in the current
                    // filtered list is redrawn.
                    if (contact == removeContact) {
                        contact.isSelected = false
                        multiSelectRecyclerAdapter?.notifyItemChanged(i)
                    }
                }
            }
            // The button is hidden only when the strip is empty and the button is visible; in
            // every other case it is forced visible. For example, removing the only chip gives
            // size 0, so a visible button becomes GONE.
            if ((selectedList != null) && (selectedList!!.size == 0)
                && rootView.floatingActionButton.visibility == View.VISIBLE
            ) {
                rootView.floatingActionButton.visibility = View.GONE
            } else {
                rootView.floatingActionButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * deepLink is read before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if ((arguments != null)) {
            deepLink = arguments?.getString("deepLink")
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * toolBar and mainView are used only after the super call. rootView is added inside mainView,
     * and mainView is what gets returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.select_contact)
        setSearchEnabled(true)
        // context!! needs the fragment to be attached. initData needs rootView assigned first.
        rootView = InviteContactsFragmentView(context!!)
        mainView.addView(rootView)
        initData()
        // The first run's last page, where it first needs the phone's contacts: they (and notifications) are asked for here.
        if (ZangiPermissionUtils.hasPermission(activity, 1003, true) { _, _ -> loadList() }) loadList()
        return mainView
    }

    /**
     * The toolbar's home arrow acts as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSearchTextChanged(text: String?) {
        loadSearchContact(text)
    }

    /**
     * Holds the fragment only through a WeakReference. Every access re-reads it with get(), which
     * can return null once the fragment is gone.
     */
    class LoadListAsync() : AsyncTask<Void?, Void?, List<MultiSelectListItem>?>() {

        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            parentRef = WeakReference(parent)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
        }

        /**
         * Loads the phone's display contacts and skips internal ones. Each added item is marked
         * selected when its identifire matches an entry in alreadySelectedContactArrayList. The
         * matching loop runs over everything loaded so far after every add, and setting isSelected
         * again has no further effect.
         */
        override fun doInBackground(vararg p0: Void?): List<MultiSelectListItem>? {
            var allContacts: List<Contact>? = null
            allContacts =
                ZangiContactUtils.getPhoneDisplayContacts(parentRef?.get()?.context, false)


            val loaded: MutableList<MultiSelectListItem> = mutableListOf()
            if (allContacts != null) {
                // A fresh local list is filled while the load runs and handed to the fragment in
                // onPostExecute.

                    for (listModel in allContacts) {
                        val model: MultiSelectListItem = MultiSelectListItem()
                        model.contact = listModel
                        if (!model.contact.isInternal) {
                            loaded.add(model)

                            // Mark contacts that were selected before
                            if (parentRef?.get()?.alreadySelectedContactArrayList != null && parentRef?.get()?.alreadySelectedContactArrayList!!.isNotEmpty()) {
                                for (i in parentRef?.get()?.alreadySelectedContactArrayList!!.indices) {
                                    for (j in loaded.indices) {
                                        if (parentRef?.get()?.alreadySelectedContactArrayList!![i]
                                                .identifire == loaded[j].contact.identifire
                                        ) {
                                            loaded[j].isSelected = true
                                        }
                                    }
                                }
                            }

                        }
                    }
            }
            return loaded
        }

        /**
         * Only applies the result while the fragment still has an activity. The shown list is a
         * copy, so search can clear and refill it without touching itemsList, which receives the
         * same items appended.
         */
        override fun onPostExecute(result: List<MultiSelectListItem>?) {
            super.onPostExecute(result)
            parentRef?.get()?.rootView?.progress?.visibility = View.GONE
            if (parentRef?.get()?.activity != null && result != null) {
                val shown = result.toMutableList()
                parentRef?.get()?.multiSelectArrayList = shown
                parentRef?.get()?.itemsList?.addAll(result)
                parentRef?.get()?.multiSelectRecyclerAdapter?.setList(shown)
            }
        }
    }

    /**
     * The latest done task, kept so that the next button tap can cancel it.
     */
    var doneAsyncTask: AsyncTask<*, *, *>? = null

    /**
     * Collects the numbers of the selected contacts and sends the invitation off the main thread.
     * It returns false only when no list has been loaded.
     */
    class ActionButtonClickAsync() : AsyncTask<Void?, Boolean?, Boolean?>() {

        private var parentRef: WeakReference<InviteContactsFragment>? = null

        constructor(parent: InviteContactsFragment) : this() {
            parentRef = WeakReference(parent)
        }

        /**
         * The button is disabled while the task runs and is enabled again only on the false path
         * in onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            parentRef?.get()?.rootView?.progress?.visibility = View.VISIBLE
            parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = false
        }

        /**
         * Builds a semicolon-terminated list of numbers from itemsList. A contact with several
         * numbers uses its fvNumbers entry and is skipped if it has none, a contact with one
         * number uses that number, and a contact with no numbers is skipped. For example, A with
         * 111 and B with 222 and 333, where 333 was picked, gives "111;333;".
         */
        override fun doInBackground(vararg p0: Void?): Boolean? {
            if (parentRef?.get()?.multiSelectArrayList == null) {
                return false
            }
            var contacts = ""
            for (i in parentRef?.get()?.itemsList!!.indices) {
                if (parentRef?.get()?.itemsList!![i].isSelected) {
                    val contact: Contact = parentRef?.get()?.itemsList!![i].contact
                    if (contact.contactNumbers.size > 1) {
                        val fvNumber = parentRef?.get()?.fvNumbers?.get(contact.identifire)
                        if (fvNumber != null) {
                            contacts += "$fvNumber;"
                        }
                    } else if (contact.contactNumbers.size == 1) {
                        contacts += contact.getFirstContactNumber()!!.number + ";"
                    }
                }
            }
            val deepLink = parentRef?.get()?.deepLink
            if (deepLink != null) {
                // deepLink is substituted into the string resource's format.
                var text: String = MainApplication.mainContext.getString(R.string.invitation_from_deep_link_2)
                text = String.format(text, deepLink)
                parentRef?.get()?.inviteBySMS(contacts, text)
            }
            // Returns true even when no number was collected or deepLink was null, so the activity
            // is asked to finish in those cases too.
            return true
        }

        /**
         * On true the host is asked to finish. On false the progress view and button state set in
         * onPreExecute are undone.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if (result == true) {
                parentRef?.get()?.finishActivityFromResult()
            } else {
                parentRef?.get()?.rootView?.progress?.visibility = View.GONE
                parentRef?.get()?.rootView?.floatingActionButton?.isEnabled = true
            }
        }
    }
}
