/*
 * Shows the history diagrams of one post, whose id comes from the fragment arguments, for a period
 * chosen by the user. Its views are built in code and placed in diagram_layout. loadData fetches
 * the history for the selected period on the IO scheduler and publishes the result through the
 * view model: first history or serverError, then a DataState. An observer of that state shows the
 * skeleton, the diagrams with the period bar, or an error with a retry button. Picking a period in
 * the dialog changes selectedInterval, and its observer starts a new load; subscriptions end with
 * the view.
 */
package ru.galmerex.galmerex.ui.diagram

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.supercharge.shimmerlayout.ShimmerLayout

import kotlin.math.ceil

import retrofit2.HttpException

import ru.galmerex.galmerex.Api.ApiRepository
import ru.galmerex.galmerex.Api.ApiRepositoryProvider
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.components.ElementHistoryListItemView
import ru.galmerex.galmerex.ui.home.DataState

/**
 * Implements OnClickListener only for the period button, which gets this fragment as its listener
 * in renderLoadedUI.
 */
internal class DiagramFragment : Fragment(), View.OnClickListener {
    private lateinit var viewModel: DiagramViewModel
    /**
     * Стандартный layout для отображения диаграмм
     */
    private lateinit var diagramLinearLayout : LinearLayout
    /**
     * Надпись над кнопкой смены периода
     */
    private lateinit var intervalDescription: TextView
    /**
     * Кнопка смены периода
     */
    private lateinit var intervalChangeBtn: Button
    /**
     * Контейнер подписок RX (запрос истории и т.п.)
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Главный layout фрагмента
     */
    private lateinit var rootLayout: LinearLayout
    /**
     * Интерфейс для доступа к API
     */
    private val repository: ApiRepository = ApiRepositoryProvider.provideApiRepository()
    /**
     * ID поста, по которому нужно отображать данные
     */
    private var postId = 3

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.diagram_fragment, container, false)
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.baseViewBackground))
        return view
    }

    /**
     * Runs after onCreateView, so requireView() below finds diagram_layout. The period bar views
     * are created here once and reused by every later render.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        intervalDescription = TextView(context)
        intervalDescription.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
            marginStart = resources.getDimension(R.dimen.eight_dp).toInt()
            }
        intervalDescription.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        // The theme wrapper gives the button the look of the LikeMaterial style without an XML
        // layout.
        intervalChangeBtn = Button(ContextThemeWrapper(requireContext(), R.style.AppTheme_Button_LikeMaterial), null, R.style.AppTheme_Button_LikeMaterial)
        intervalChangeBtn.text = StringsHelper.getString("period_section_btn", requireContext(), R.string.period_section_btn)
        /*Инициализация и настройка объектов*/
        diagramLinearLayout = LinearLayout(context)
        diagramLinearLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootLayout = requireView().findViewById(R.id.diagram_layout)

        viewModel = ViewModelProviders.of(this).get(DiagramViewModel::class.java)
        // The interval starts at day, so the !! in loadData does not meet null. A recreated
        // fragment keeps the period chosen in the retained view model.
        if (viewModel.selectedInterval.value == null) viewModel.selectedInterval.value = 0

        // Обработка id передаваемого фрагменту поста
        val pid = arguments?.getInt("postId")
        // Bundle.getInt returns 0 when the key is absent, so both a missing id and an id of 0 lead
        // to the else branch.
        if (pid != null && pid != 0) {
            postId = pid
            val postName = arguments?.getString("postName")
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            toolbar?.title = postName
            // Включение отключение скелетона при загрузке данных
            viewModel.dataLoaded.observe(viewLifecycleOwner, {
                when(it) {
                    DataState.LOADING -> renderLoadingUi()
                    DataState.LOADED -> renderLoadedUI()
                    DataState.FAILED -> renderFailedUI()
                    else -> Log.e(tag, "Unknown DataState value")
                }
            })
            // Изменение интервала данных вызывается сменой слушаемой переменной selectedInterval
            viewModel.selectedInterval.observe(viewLifecycleOwner, {
                loadData()
            })
            // Starts the first load directly, without waiting for a period change.
            loadData()
        }
        else {
            // Функция вызвана без передачи id поста и может работать некорректно, попробуйте позже сообщение
            Toast.makeText(context, "Произошла проблема с выбором поста. Попробуйте позже.", Toast.LENGTH_SHORT).show()
            // перейти обратно на основной экран
            findNavController().navigateUp()

        }
    }

    /**
     * Get how many rows of skeleton dummy rows required to fill screen
     */
    private fun getSkeletonRowCount(context: Context): Int {
        // The division is done on integers before ceil, so the fraction is already dropped: a 1920
        // px screen with 150 px rows gives 1920 / 150 = 12 and ceil(12.0) = 12.
        return ceil((getDeviceHeight(context) / resources.getDimension(R.dimen.row_layout_height).toInt()).toDouble()).toInt()
    }
    /**
     * Get device height
     */
    private fun getDeviceHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels
    }

    /**
     * Включение/выключение анимации
     * показать - нужно ли включить скелетон или выключить
     */
    private fun showSkeleton(showSkeleton: Boolean) {
        // Both lookups are null-safe, so when there is no view or an id is absent the matching
        // steps do nothing.
        val skeletonLayout: LinearLayout? = view?.findViewById(R.id.skeletonLayout)
        val shimmerSkeleton: ShimmerLayout? = view?.findViewById(R.id.shimmerSkeleton)

        // Инфляция скелетона
        if(showSkeleton){
            // Old rows are removed first, so repeated loads do not stack skeletons.
            skeletonLayout?.removeAllViews()
            // The range is inclusive, so one more row is added than counted: 12 gives 13 rows,
            // which covers the part of a row dropped by the integer division.
            for(i in 0..getSkeletonRowCount(requireContext()))
                // Inflated with a null parent, so each row is created detached and added
                // explicitly.
                skeletonLayout?.addView(layoutInflater.inflate(R.layout.diagram_skeleton_layout, null))

            shimmerSkeleton?.visibility = View.VISIBLE
            shimmerSkeleton?.startShimmerAnimation()

            skeletonLayout?.visibility = View.VISIBLE
            skeletonLayout?.bringToFront()
        }
        else{
            // Hiding only stops and hides the shimmer. The rows stay in skeletonLayout until the
            // next show clears them.
            shimmerSkeleton?.stopShimmerAnimation()
            shimmerSkeleton?.visibility = View.GONE
        }
    }

    /**
     * Загрузка данных с сервера
     */
    private fun loadData() {
        // postValue delivers LOADING on a later main-thread pass, not at once.
        viewModel.dataLoaded.postValue(DataState.LOADING)

        // The period is kept so that a late result of an earlier request, for a period no longer
        // selected, is dropped.
        val interval = viewModel.selectedInterval.value!!
        // subscribeOn moves the request to the IO pool and observeOn brings both callbacks back to
        // the main thread. Because of that, they can compare selectedInterval.value directly.
        // Adding the subscription to compositeDisposable lets onDestroyView cancel it.
        compositeDisposable.add(repository
            .getHistory(postId, interval)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (interval != viewModel.selectedInterval.value) return@subscribe
                    // History is posted before LOADED, so when the state observer runs
                    // renderLoadedUI the list is already in history.
                    viewModel.history.postValue(it)
                    viewModel.dataLoaded.postValue(DataState.LOADED)
                },
                {
                    if (interval != viewModel.selectedInterval.value) return@subscribe
                    FirebaseCrashlytics.getInstance().recordException(it)
                    // An HttpException means the server answered with an error status, so
                    // serverError becomes true. Any other error, such as a failed connection, sets
                    // it to false. renderFailedUI picks its message from this flag.
                    if(it is HttpException) {
                        viewModel.serverError.postValue(true)
                    }
                    else {
                        viewModel.serverError.postValue(false)
                    }
                    viewModel.dataLoaded.postValue(DataState.FAILED)
                }
            ))
    }

    override fun onDestroyView() {
        // A request still running belongs to this view; a new view loads again.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    private fun renderLoadingUi(){
        // Clears the diagrams or the error text of the previous load before the skeleton is shown.
        rootLayout.removeAllViews()
        showSkeleton(true)
    }

    /**
     * Added after the period bar, so the user can still pick another period when nothing is there.
     */
    private fun renderNoDataUI() {
        val textView = TextView(context)
        textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        textView.text = StringsHelper.getString("diagram_data_empty", requireContext(), R.string.diagram_data_empty)
        rootLayout.addView(textView)
    }

    private fun renderLoadedUI(){
        val history = viewModel.history.value
        // Проверка восстановления данных об истории
        if (history == null) {
            viewModel.serverError.postValue(false)
            renderFailedUI()
            return
        }

        showSkeleton(false)
        // Clearing rootLayout also detaches diagramLinearLayout, and clearing that detaches the
        // two reused bar views. Without both, the addView calls below would throw, because a view
        // that already has a parent cannot be added again.
        rootLayout.removeAllViews()
        diagramLinearLayout.removeAllViews()

        // Заполнение и отображение layout для навигации по интервалам
        diagramLinearLayout.orientation = LinearLayout.HORIZONTAL
        diagramLinearLayout.addView(intervalDescription)
        diagramLinearLayout.addView(intervalChangeBtn)

        // Period codes match the dialog order: 0 is day, 1 week, 2 month, and any other value is
        // shown as year.
        when(viewModel.selectedInterval.value) {
            0 -> intervalDescription.text = StringsHelper.getString("diagram_day_label" , requireContext(), R.string.diagram_day_label)
            1 -> intervalDescription.text = StringsHelper.getString("diagram_week_label", requireContext(), R.string.diagram_week_label)
            2 -> intervalDescription.text = StringsHelper.getString("diagram_month_label", requireContext(), R.string.diagram_month_label)
            else -> intervalDescription.text = StringsHelper.getString("diagram_year_label", requireContext(), R.string.diagram_year_label)
        }
        intervalChangeBtn.text = StringsHelper.getString("period_section_btn", requireContext(), R.string.period_section_btn)
        intervalChangeBtn.setOnClickListener(this)

        rootLayout.addView(diagramLinearLayout)
        var isListEmpty = true
        // Stops at the first element with items. An empty history, or one where every element has
        // no items, keeps isListEmpty true and shows the no-data text.
        for (item in history) {
            if (item.items.isNotEmpty()) {
                isListEmpty = false
                break
            }
        }

        if(isListEmpty) {
            renderNoDataUI()
            return
        }

        // With rootLayout given as the parent, the legend is attached to it and rootLayout is
        // returned, so the lookup below searches the whole root.
        val view = layoutInflater.inflate(R.layout.pdk_legend, rootLayout)
        val pdkLegendLabel = view.findViewById<TextView>(R.id.pdkLegendLabel)
        // Day and week (0, 1) use the pdk_mr label, and month and year use pdk_ss.
        when (viewModel.selectedInterval.value) {
            0, 1 -> pdkLegendLabel.text = StringsHelper.getString("pdk_mr", requireContext(), R.string.pdk_mr)
            else -> pdkLegendLabel.text = StringsHelper.getString("pdk_ss", requireContext(), R.string.pdk_ss)
        }

        // Only elements with items get a row, and each row is given the current period code.
        for (element in history) {
            if (element.items.isNotEmpty()) {
                val elem = ElementHistoryListItemView(requireContext())
                elem.setViewModel(element, viewModel.selectedInterval.value!!)
                rootLayout.addView(elem)
            }
        }
    }

    /**
     * Adds the message and button below whatever rootLayout holds. After a load started through
     * renderLoadingUI, that is nothing.
     */
    private fun renderFailedUI(){
        // Выключение скелетона
        showSkeleton(false)

        val textView = TextView(context)
        textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        if(viewModel.serverError.value!!) // значение выставляется перед переходом в это состояние
            textView.text = StringsHelper.getString("server_error", requireContext(), R.string.server_error)
        else
            textView.text = StringsHelper.getString("no_internet_error", requireContext(), R.string.no_internet_error)
        rootLayout.addView(textView)

        val retryBtn = Button(ContextThemeWrapper(requireContext(), R.style.AppTheme_Button_LikeMaterial), null, R.style.AppTheme_Button_LikeMaterial)
        retryBtn.text = StringsHelper.getString("retry_btn_text",requireContext(), R.string.retry_btn_text)
        retryBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.link))
        // A retry loads the current period again. It goes through LOADING, which clears this
        // message and button.
        retryBtn.setOnClickListener { loadData() }
        rootLayout.addView(retryBtn)
    }

    override fun onClick(v: View?) {
        // The item order sets the codes: the index passed back by the dialog (0 to 3) is stored as
        // selectedInterval.
        val list = arrayOf(StringsHelper.getString("period_alert_day", requireContext(), R.string.period_alert_day),
            StringsHelper.getString("period_alert_week", requireContext(), R.string.period_alert_week),
            StringsHelper.getString("period_alert_month", requireContext(), R.string.period_alert_month),
            StringsHelper.getString("period_alert_year", requireContext(), R.string.period_alert_year))

        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(StringsHelper.getString("period_alert_title", requireContext(), R.string.period_alert_title))
            .setItems(list) { _, which ->
                viewModel.selectedInterval.value = which }
        builder.create().show()
    }
}
