/*
 * Keeps a list of booked program reminders, saves it to per-user shared preferences as JSON and
 * raises a reminder screen when a booked program starts. Three structures move together: dataList
 * is sorted by start time, reminderList is kept index-aligned with it for saving, and dataMap
 * indexes the same programs by id. Adding, removing and checking run as tasks on one Timer thread,
 * which also fires checkReminderList at a fixed rate. Listener callbacks are posted to the main
 * dispatcher. loadLocalReminder must run first, since it picks the preferences file that every
 * save writes to.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import timber.log.Timber
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.utils.Cost
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderManager private constructor() {

    companion object {
        private val DBG_FAST = DebugSwitchs.debugBookNotifyQuick()
        /**
         * In normal mode the first check runs after 1000 ms and then every 2000 ms. The quick
         * debug switch changes this to 5000 ms and then every 10000 ms.
         */
        private val TIMER_CHECK_INTERVAL : Long = if (DBG_FAST) 10000 else 2000
        private val FIRST_CHECK_DELAY : Long = if (DBG_FAST) 5000 else 1000; // 1s

        private val KEY_DATA = "data"

        /** Holds the singleton instance of `ReminderManager`.  */
        private var instance: ReminderManager? = null

        /**
         * Returns the singleton instance of `ReminderManager`, creating it on first use.
         *
         * @return The singleton instance.
         */
        fun getInstance(): ReminderManager {
            // The lock is taken only when no instance exists yet, and the second check stops two
            // racing callers from each creating one.
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                val instance = ReminderManager()
                this.instance = instance
                return instance
            }
        }
    }

    /**
     * This is the single thread on which add, remove and periodic-check tasks run in order. It is
     * null until startTimer runs, and it is reset to null by invalidData and loadLocalReminder.
     */
    private var reminderTimber : Timer? = null

    private val REMINDER_FILE = "reminders"

    private var reminderFile : SharedPreferences? = null;

    private var DBG = DebugSwitchs.debugFlag()

    /**
     * Looks up booked programs by Program.id for the duplicate test in add and for
     * isProgramRemindered.
     */
    private val dataMap = ConcurrentHashMap<String, Program>(30)
    /**
     * Sorted by startTime, so index 0 is always the next reminder due.
     */
    private val dataList = ArrayList<Program>(  )
    val unBookListeners = ArrayList< IReminderStateUpdate >()
    /**
     * Holds the saved form of dataList, entry for entry; any removeAt on one list needs the same
     * index on the other.
     */
    private var reminderList : MutableList< ProgramReminderItem> = ArrayList()

    class ProgramReminderItem(val chlBundleId: String,
                              val pId: String, val pstart: Long, val pend: Long, val addBookTime: Long){
        companion object {
            /**
             * Stamps addBookTime with the current time. It throws if the program's bundleId is
             * null.
             */
            fun from(p :Program) : ProgramReminderItem {
                return ProgramReminderItem(p.bundleId!!,
                    p.id, p.startTime, p.endTime, System.currentTimeMillis())
            }
        }
    }

    /**
     * Both methods have empty default bodies, so implementers override only what they need. onAdd
     * reports isDone false, with oldP set to the overlapping booked program, when a booking is
     * refused.
     */
    interface  IReminderStateUpdate{
        fun onAdd(
            isDone: Boolean,
            oldP: Program?,
            newP: Program
        ) {}
        fun onDel(isDone: Boolean, p: Program) {}
    }

    /**
     * Runs on each timer tick and only looks at the head of dataList. A head that is not yet
     * current is left alone, apart from dropping expired entries.
     */
    private fun checkReminderList() {

        if (dataList.isEmpty()){
            return
        }

        if (!PlayerManager.instance.hasStartFirstPlay()){
            Timber.i("since start, first play not  start, will check later.");
            return;
        }

        // When the quick debug switch is on, this branch is skipped, so the head fires on the very
        // next tick whatever its time.
        var p = dataList.first()
        if (!p.isCurrentProgram && (!DBG_FAST)) {
            var dirty = false;
            // Drops every leading entry whose end time has passed, from both lists and the map.
            // For example, with now at 12:00, heads ending at 11:00 and 12:00 are both dropped.
            while ((p.endTime) <= now()){
                var bp = dataList.removeAt(0)
                reminderList.removeAt(0)
                dataMap.remove(bp.id)
                dirty = true
                Timber.i("dirty data, drop ${ bp.end } ${ bp.title } ");
                p = dataList.firstOrNull() ?: break
            }
            if (dirty){
                saveReminderToDevice();
            }
            return;
        }
        // Reaching this line means the head program is current. It is removed and the change is
        // saved before the screen is shown, so the reminder fires only once.
        var bp =  dataList.removeAt(0)
        dataMap.remove(bp.id)
        reminderList.removeAt(0)
        saveReminderToDevice()
        notifyProgramStart( bp )

        // Here p and bp are the same program, so listeners learn that the fired reminder is gone.
        if (unBookListeners.isNotEmpty()){
            CoroutineScope(Dispatchers.Main).launch {
                for (li in unBookListeners){
                    li.onDel(true, p)
                }
            }

        }
    }

    /**
     * Starts the timer on demand and queues the insert on the timer thread, so it runs in order
     * with checks and removals.
     */
    fun addProgramReminder( p: Program,
                            iReminderStateUpdate : IReminderStateUpdate?) {
        if ( reminderTimber == null ){
            startTimer()
        }
        Timber.i("addProgramReminder .... ${p.bundleId} ${p.id}")
        reminderTimber?.schedule(object : TimerTask() {
            override fun run() {
                Timber.i("timers ... start ");
                // A program whose id is already booked is skipped without calling the callback.
                if (dataMap.containsKey( p.id )){
                    return
                }
                val n = p

                var oldR  : Program? = null
                var i = -1;
                var inserPos =  -1
                for ((index ,  it) in dataList.withIndex()){
                    val t = it

                    // The insert goes before the first entry that starts later. For example, with
                    // starts 10:00 and 12:00, a new 11:00 lands at index 1.
                    if (inserPos == -1 && n.startTime < t.startTime ){
                        inserPos = index
                    }
                    // These tests count as overlap a new start inside [t.start, t.end), a new end
                    // inside (t.start, t.end], or a new range that strictly encloses t. So
                    // 10:00–11:00 against a new 11:00–12:00 does not overlap, and 10:30–11:30
                    // does.
                    if (    (n.startTime in t.startTime until t.endTime
                                || n.endTime in (t.startTime + 1) .. t.endTime)
                        ||  ( (n.startTime < t.startTime) && (n.endTime > t.endTime)) ){
                        i = index
                        oldR = it;
                        Timber.w(" duplicatie:  new(${n.title}:${n.start}- ${n.end} ) in ${t.title}:${t.start}- ${t.end}");
                        break;
                    }
                }
                // A program later than every booked one is appended.
                if (inserPos == -1){
                    inserPos = dataList.size
                }

                // It is added to all three structures only when nothing overlaps, and then saved
                // right away.
                if (i == -1){
                    dataMap[ p.id ] = p
                    dataList.add( inserPos ,  p)
                    reminderList.add( inserPos ,  ProgramReminderItem.from( p ))
                    if (DBG){
                        Timber.i("after add  data list: ${Gson().toJson( dataList )}")
                        Timber.i("after add  reminder list: ${Gson().toJson( reminderList )}")
                    }

                    saveReminderToDevice();
                    iReminderStateUpdate?.let {
                        CoroutineScope(Dispatchers.Main).launch {
                            it.onAdd(true, null, p)
                        }
                        }
                }else{
                    // On a conflict nothing is stored, and the callback gets the blocking program.
                    oldR?.let {
                        iReminderStateUpdate?.let {
                            CoroutineScope(Dispatchers.Main).launch {
                                it.onAdd(false, oldR, p)
                            }
                        }
                    }
                }
                if (DBG) {
                    Timber.d( "add program.r done:  ${p.id}  ${dataMap.size}")
                }
            }
        }, 0)
    }

    /**
     * Matches on id, or on the same channel bundle and start time, so an entry reloaded under a
     * different id is still found.
     */
    private fun findRemainderIndex(p: Program) : Int{
        var i = -1;
        for(it in dataList){
            i++;
            if ( it.id == p.id){
                return i
            }
            if (it.bundleId == p.bundleId && it.startTime == p.startTime){
                return i
            }
        }
        return -1
    }

    private fun isPlayingProgram(p: Program) : Boolean{
        if (p.bundleId == null){
            Timber.w("want playing chl.bundle is null.")
            // With no channel to compare, this is treated as already playing, so no reminder
            // screen opens.
            return true
        }

        return PlayerManager.instance.getIsDuplicateProgramForChl(p.bundleId!!)
    }

    fun addProgramStateListener(l: IReminderStateUpdate){
        unBookListeners.add(l);
    }

    fun getFirstReminder() : Program? {
        if (dataList.isEmpty()){
            return null;
        }

        // This read can race with the timer thread emptying the list after the isEmpty check, so a
        // failure returns null.
        try {
            return dataList[0]
        }catch (e: Exception){
            return null
        }
    }
    
    /**
     * This clears only the memory copy; saved preferences stay as they are. Cancelling the timer
     * drops any queued add or remove tasks.
     */
    fun invalidData(){
        reminderTimber?.cancel();
        reminderTimber = null;
        dataMap.clear()
        dataList.clear()
        reminderList.clear()
    }

    fun isProgramRemindered(p: Program) : Boolean {
        val t = dataMap.containsKey(p.id)
        Timber.d( "isProgramRemindered: ${dataMap.size}  ${t} = ${p.toShortString()}  ")
        return t
    }

    /**
     * This rebuilds everything from preferences on the caller's thread and checks each saved entry
     * against the current program guide.
     */
    fun loadLocalReminder(){

        var cost = Cost("loadReminder")
        reminderTimber?.cancel();
        reminderTimber = null;

        // The preferences file is named per user data id, or per device id when no user is set,
        // with "_kids" appended in kids mode so the two profiles keep separate lists.
        var deviceId = Constants.USER?.dataId ?: IdeoApp.deviceId
        if (DeviceProfile.kidsMode){
            deviceId += "_kids"
        }

        dataMap.clear()
        dataList.clear()
        reminderList.clear()

        reminderFile = IdeoApp.context.getSharedPreferences(deviceId, Context.MODE_PRIVATE)

        var fileData = reminderFile?.getString(KEY_DATA, null)
        if (fileData != null ){
            val type: Type =
                object : TypeToken<List<ProgramReminderItem>>() {}.type
            // If parsing fails, reminderList stays the empty list cleared above.
            try {
                reminderList = Gson().fromJson<MutableList<ProgramReminderItem>>(fileData, type);
            }catch ( e : Exception){
                Timber.i("load local reminder fail.");
            }

            // remove out of date reminder item
            if (!reminderList.isEmpty()){
                var needDropPos = ArrayList<Int>()
                var i = -1;
                val nmg = ProgramGuideManager.getInstance()
                for (item in reminderList){
                    i++;
                    // An entry whose channel no longer resolves is dropped.
                    var chl = nmg.getChannelBundleId( item.chlBundleId ,  true)
                    if (chl == null){
                        needDropPos.add(i)
                        continue
                    }
                    var outOfDate = true
                    // A stored item is kept only when a guide program of its channel has exactly its
                    // start and end; otherwise it is dropped. An exact match adopts the guide's
                    // Program object, carrying the current channel name.
                    for ( program in nmg.getChannelPrograms( chl.id )){
                        // Guide programs are walked in order. Once one starts at or after the
                        // entry's end, no later program can match, so the search stops.
                        if (item.pend <= program.startTime ){
                            outOfDate = true
                            break;
                        }
                        if (item.pstart != program.startTime || item.pend != program.endTime){
                            Timber.e( "CHECKME, ${ item.pstart}- ${item.pend}, " +
                                    "  program: ${ program.startTime}-${program.endTime} ")
                        }else{
                            outOfDate = false
                            dataList.add( program )
                            dataMap[ program.id] = program

                            chl.updateChlInfoInProgram( program )
                            // use current name
                            program.channelName = chl.chlname
                            break;
                        }
                    }
                    if (outOfDate){
                        needDropPos.add(i)
                    }
                }

                if (needDropPos.isNotEmpty()){
                    // Indices are removed from last to first so earlier positions stay valid. For
                    // [1, 3], index 3 goes first, then 1.
                    for (i in needDropPos.size - 1 downTo  0  ){
                        reminderList.removeAt(needDropPos[i])
                    }
                    Timber.i("need drop size : ${ needDropPos.size }" )
                    saveReminderToDevice()
                }

                Timber.i("after load local size:${reminderList.size}  ")
                if (DBG) {
                    Timber.i(" load  ${Gson().toJson(reminderList)}  ")
                }
            }
        }

        // The timer runs only when reminders remain; otherwise addProgramReminder starts it later.
        if (!reminderList.isEmpty()){
            startTimer()
        }

        Timber.i( "load done, size: ${dataList.size}  ${dataMap.size}  ${reminderList.size}")

        cost.end()
    }

    private fun notifyProgramStart( p : Program){
        Timber.i( "show reminder, ${p.bundleId}.${p.title}, ${p.start}-${p.end}")

        // No screen is shown when the player reports this channel's program as the one playing.
        if (isPlayingProgram( p )){
            Timber.i("playing is start program, ignore notice. ${p.bundleId}")
            // it's ok. ignore this notice.
        }else {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            val intent = Intent(IdeoApp.appContext, ReminderActivity::class.java);
            intent.putExtra("key_program", p);
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            IdeoApp.appContext.startActivity(intent)
        }
    }

    private fun now() : Long {
        return  System.currentTimeMillis();
    }

    /**
     * The removal is queued on the timer thread, so it runs after any add queued before it.
     */
    fun removeProgramRemender( p : Program,
                               iReminderStateUpdate : IReminderStateUpdate?
    ){
        reminderTimber?.schedule(object : TimerTask() {
            override fun run() {
                var i = findRemainderIndex(p)
                if (i != -1){
                    reminderList.removeAt(i)
                    dataMap.remove(dataList.removeAt(i).id)
                    saveReminderToDevice()
                }
                // The id is also removed here, for the case where the match was made by channel
                // and start time under a different id.
                dataMap.remove(p.id)
                iReminderStateUpdate?.let {
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onDel(true, p)
                    }
                }

                if (DBG) {
                    Timber.d( "remove program.r done: ${i}, ${p.id}")
                }

                // The given callback and every registered listener are each told, so a callback
                // that is also registered hears onDel twice.
                if (unBookListeners.isNotEmpty()){
                    CoroutineScope(Dispatchers.Main).launch {
                        for (li in unBookListeners){
                            li.onDel( true, p)
                        }
                    }
                }
            }
        }, 0)
    }

    fun removeProgramStateListener(l: IReminderStateUpdate){
        unBookListeners.remove(l)
    }

    /**
     * Writes the whole reminderList as JSON under KEY_DATA. Nothing is written until
     * loadLocalReminder has set reminderFile.
     */
    private fun saveReminderToDevice(){
        var editor = reminderFile?.edit();
        editor?.let {
            val data = reminderList
            it.putString(KEY_DATA, Gson().toJson( data ) )
            // commit writes synchronously, so the save is finished before the timer task goes on.
            it.commit()
        }
    }

    /**
     * Makes a new Timer each time it is called, and that Timer thread runs checkReminderList at
     * the fixed rate set above.
     */
    private fun startTimer(){
        reminderTimber = Timer()
        reminderTimber?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkReminderList()
            }
        },
            FIRST_CHECK_DELAY, TIMER_CHECK_INTERVAL
        )
    }
}
