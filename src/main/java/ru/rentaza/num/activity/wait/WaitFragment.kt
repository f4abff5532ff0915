package ru.rentaza.num.activity.wait

import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.ErrorSupportFragment
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.rentaza.num.R
import ru.rentaza.num.activity.fragments.CustomErrorFragment
import ru.rentaza.num.activity.utils.breath
import ru.rentaza.num.databinding.FragmentWaitSpinnerBinding
import ru.rentaza.num.utils.ThemeUtil
import ru.rentaza.num.utils.Utils

/**
 * Фрагмент ожидания с индикатором загрузки
 */
class WaitFragment(
    private val contentID: Int,
    private val onProcess: (WaitFragment) -> String?,
    private var onSuccess: (() -> Unit)? = null,
    private var afterFail: (() -> Unit)? = null
) : ErrorSupportFragment() {

    /**
     * The one the fragment manager calls when it recreates the screen: the operation and its
     * callbacks are gone with the old screen, so this one ends at once.
     */
    constructor() : this(0, { null })

    private var job: Job? = null
    /**
     * An empty value means success.
     */
    private var errorMsg = ""
    /**
     * One spinner per wait fragment. It lives in the parent manager on the same container, not as
     * a child fragment, and the isAdded checks keep it from being added twice.
     */
    private val spinnerFragment = SpinnerFragment()

    companion object {
        // Константы анимации
        private const val FADE_DEFAULT_TIME = 500L
        private const val FADE_LONG_TIME = 750L
        private const val BREATH_DURATION = 1500L
        private const val INITIAL_ALPHA = 0.5f
        
        // Размеры
        private const val SPINNER_SIZE_DP = 100f
        private const val LOGO_SIZE_DP = 74f
        
        // Теги фрагментов
        private const val WAIT_FRAGMENT_TAG = "WaitFragment"
        private const val ERROR_FRAGMENT_TAG = "WaitFragmentError"
        
        /**
         * Запустить процесс ожидания с индикатором загрузки
         */
        fun wait(
            contentID: Int,
            fragmentActivity: FragmentActivity,
            onProcess: (WaitFragment) -> String?,
            onSuccess: (() -> Unit)? = null,
            afterFail: (() -> Unit)? = null
        ) {
            // Проверка состояния активности
            if (fragmentActivity.isDestroyed || fragmentActivity.isFinishing || 
                fragmentActivity.supportFragmentManager.isStateSaved) {
                // Returns without calling onSuccess or afterFail, so the caller gets no signal
                // that nothing ran.
                return
            }

            // Выполнить отложенные транзакции
            fragmentActivity.supportFragmentManager.executePendingTransactions()
            
            // Проверить существование фрагмента
            val existingFragment = fragmentActivity.supportFragmentManager
                .findFragmentByTag(WAIT_FRAGMENT_TAG) as? WaitFragment
                
            // A call made while a wait is already showing replaces it: its operation is
            // cancelled when it stops, so its result reaches no callback.
            if (existingFragment != null) {
                fragmentActivity.supportFragmentManager.beginTransaction()
                    .remove(existingFragment)
                    .commitAllowingStateLoss()
            }
            
            // Создаём и добавляем новый фрагмент
            val waitFragment = WaitFragment(contentID, onProcess, onSuccess, afterFail)
            // Added without a back stack entry, so Back does not pop it. The key listener in
            // onViewCreated handles Back instead. The tag lets wait() find a running instance.
            fragmentActivity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(contentID, waitFragment, WAIT_FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Настройка переходов между экранами
        val fade = Fade().apply {
            // The same 500 ms fade is used for both entering and leaving.
            duration = FADE_DEFAULT_TIME
        }
        enterTransition = fade
        exitTransition = fade
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Установить фокус и обработчик Back
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                job?.cancel()
                afterFail?.invoke()
                removeWaitFragment()
                true
            } else false
        }
        addSpinnerFragment()
        // Запускаем фоновый процесс
        job = viewLifecycleOwner.lifecycleScope.launch {
            // onProcess runs on the IO dispatcher and gets this fragment so it can report progress
            // through setStatus. A null or empty result means success, and any other text is shown
            // as the error.
            errorMsg = withContext(Dispatchers.IO) {
                onProcess(this@WaitFragment) ?: ""
            }

            // Убираем индикатор загрузки
            removeSpinnerFragment()

            // Показываем ошибку или запускаем колбэк успеха
            if (errorMsg.isNotEmpty()) {
                // The replace on contentID removes every fragment in that container, including
                // this one, so the error fragment is all that remains.
                setErrorContent(errorMsg)
            } else {
                // onSuccess runs while this fragment is still attached. It is removed only after
                // the callback returns.
                onSuccess?.invoke()
                removeWaitFragment()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A wait stopped when the screen was left runs again, with its spinner, on return.
        if (job?.isCancelled == true) view?.let { onViewCreated(it, null) }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling drops the result, so neither onSuccess nor afterFail is called. The onProcess
        // body keeps running on IO unless it checks for cancellation itself, because it is a plain
        // function.
        job?.cancel()
        // The spinner is added in onViewCreated, which onStart runs again for a stopped wait.
        removeSpinnerFragment()
    }

    /**
     * Обновляет статус в индикаторе прогресса
     */
    fun setStatus(txt: String) {
        // The launch hops to the main thread, so this is meant to be called from inside onProcess
        // on the IO thread.
        viewLifecycleOwner.lifecycleScope.launch {
            if (isAdded && !isRemoving) {
                spinnerFragment.setStatus(txt)
            }
        }
    }

    /**
     * Добавляет фрагмент со спиннером
     */
    private fun addSpinnerFragment() {
        try {
            if (!spinnerFragment.isAdded && !parentFragmentManager.isStateSaved) {
                parentFragmentManager.beginTransaction()
                    .add(contentID, spinnerFragment)
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Удаляет фрагмент со спиннером
     */
    private fun removeSpinnerFragment() {
        try {
            if (spinnerFragment.isAdded && !parentFragmentManager.isStateSaved) {
                parentFragmentManager.beginTransaction()
                    .remove(spinnerFragment)
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Удаляет фрагмент ожидания
     */
    private fun removeWaitFragment() {
        // Does nothing when detached or after state is saved, so the fragment can stay on screen
        // in those cases.
        if (!isAdded || isDetached || parentFragmentManager.isStateSaved) {
            return
        }
        
        try {
            // Удаляем фрагмент ошибки, если он существует
            val errorFragment = parentFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG)
            if (errorFragment != null && !parentFragmentManager.isStateSaved) {
                parentFragmentManager.beginTransaction()
                    .remove(errorFragment)
                    .commitAllowingStateLoss()
            }
            
            // Удаляем текущий фрагмент
            if (!isRemoving) {
                parentFragmentManager.beginTransaction()
                    .remove(this@WaitFragment)
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Отображает сообщение об ошибке и кнопку для возврата
     */
    private fun setErrorContent(error: String) {
        if (!isAdded || isDetached || parentFragmentManager.isStateSaved) {
            return
        }
        
        // This fragment and its manager are captured before the button exists because the error
        // fragment replaces this one, and parentFragmentManager throws once the fragment is no
        // longer attached.
        val currentWaitFragment = this
        val fm = parentFragmentManager
        try {
            // Создаем CustomErrorFragment для отображения сообщения об ошибке
            val errorFragment = CustomErrorFragment.newInstance(
                error,
                R.drawable.ic_settings,
                getString(android.R.string.ok),
                {
                    // Вызываем колбэк при нажатии на кнопку
                    currentWaitFragment.afterFail?.invoke()
                    
                    // До возврата назад, проверяем, нет ли других фрагментов в стеке
                    try {
                        if (!fm.isStateSaved) {
                            // Удаляем фрагмент ошибки
                            fm.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let {
                                fm.beginTransaction()
                                    .remove(it)
                                    .commitAllowingStateLoss()
                            }
                            
                            // The wait and error transactions never use the back stack, so this
                            // pops only entries added elsewhere.
                            if (fm.backStackEntryCount > 0) {
                                fm.popBackStack()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            )
            
            // Заменяем текущий фрагмент фрагментом с ошибкой
            fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(contentID, errorFragment, ERROR_FRAGMENT_TAG)
                .commitAllowingStateLoss()
                
        } catch (e: Exception) {
            // Falls back to the layout built into ErrorSupportFragment on this same fragment.
            e.printStackTrace()
            
            // Показываем стандартное представление ошибки, если не удалось использовать CustomErrorFragment
            showDefaultErrorContent(error)
        }
    }
    
    /**
     * Отображает стандартное представление ошибки
     */
    private fun showDefaultErrorContent(error: String) {
        // Сохраняем ссылку на текущий фрагмент
        val currentWaitFragment = this
        try {
            val fm = parentFragmentManager

            // Устанавливаем изображение ошибки
            imageDrawable = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.lb_ic_sad_cloud
            )

            // Устанавливаем сообщение об ошибке
            message = error

            // Текст кнопки
            buttonText = getString(android.R.string.ok)

            // Обработчик клика по кнопке
            buttonClickListener = View.OnClickListener {
                // Вызываем callback, переданный при создании фрагмента
                currentWaitFragment.afterFail?.invoke()

                // До возврата назад, проверяем, нет ли других фрагментов в стеке
                try {
                    if (!fm.isStateSaved) {
                        // Сначала удаляем наш фрагмент ошибки
                        fm.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let {
                            fm.beginTransaction()
                                .remove(it)
                                .commitAllowingStateLoss()
                        }

                        // Without back stack entries, this wait fragment is removed only if it is
                        // still attached.
                        if (fm.backStackEntryCount > 0) {
                            // Если есть элементы в backStack, используем popBackStack
                            fm.popBackStack()
                        } else if (isAdded) {
                            // Иначе удаляем текущий фрагмент
                            fm.beginTransaction()
                                .remove(currentWaitFragment)
                                .commitAllowingStateLoss()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Вложенный класс фрагмента со спиннером загрузки
     */
    class SpinnerFragment : Fragment() {
        private var _binding: FragmentWaitSpinnerBinding? = null
        /**
         * The binding is valid only between onCreateView and onDestroyView.
         */
        private val binding
            get() = _binding
                ?: throw IllegalStateException("Attempt to access binding after onDestroyView() or before onCreateView()")
        private var rotateAnimation: RotateAnimation? = null
        private var currentStatus: String? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            _binding = FragmentWaitSpinnerBinding.inflate(inflater, container, false)
            return binding.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            
            // Получаем цвет из темы
            val accentColor = ThemeUtil.getColorFromAttr(
                requireContext(), 
                R.attr.colorAccent
            )
            
            // Создаем анимацию вращения
            rotateAnimation = RotateAnimation(
                -270f, 810f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                // The rotation goes from -270 to 810 degrees, which is 1080 degrees or three full
                // turns per 3000 ms. Both ends point the same way modulo 360, so each repeat
                // starts without a jump, and the interpolator slows the spin at both ends.
                duration = 3000
                repeatCount = Animation.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
            }
            
            // Настраиваем спинер
            binding.spinnerView.apply {
                // Параметры размещения
                layoutParams = FrameLayout.LayoutParams(
                    Utils.dp2px(requireContext(), SPINNER_SIZE_DP),
                    Utils.dp2px(requireContext(), SPINNER_SIZE_DP),
                    Gravity.CENTER
                )
                
                // Настройка внешнего вида
                setBackgroundResource(R.drawable.circle_progress)

                // SRC_IN paints the accent colour only where the circle drawable is opaque, which
                // keeps its shape.
                background.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(accentColor, BlendModeCompat.SRC_IN)

                alpha = 0f
                // The spinner fades in from 0 to 1 over 750 ms.
                animate().alpha(1f).duration = FADE_LONG_TIME
                
                // Запускаем анимацию
                startAnimation(rotateAnimation)
            }
            
            // Настраиваем логотип
            binding.logoImageView.apply {
                transitionName = "ivLogo"
                setImageDrawable(AppCompatResources.getDrawable(
                    requireContext(), 
                    R.drawable.num_round_black
                ))
                
                // Размеры и положение
                val logoSize = Utils.dp2px(requireContext(), LOGO_SIZE_DP)
                layoutParams = FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER)
                scaleType = ImageView.ScaleType.FIT_CENTER
                
                alpha = 0f
                // The logo fades in only to half opacity over 1500 ms.
                animate().alpha(INITIAL_ALPHA).duration = BREATH_DURATION
                breath(Animation.INFINITE, BREATH_DURATION, 0L)
            }
            
            // Настраиваем текст статуса
            binding.statusTextView.apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
                // These padding values are raw pixels, unlike the sizes above, which are converted
                // from dp.
                setPadding(25, 5, 25, 50)
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(accentColor)
                alpha = INITIAL_ALPHA
                
                // Устанавливаем статус, если он уже был задан
                currentStatus?.let { setText(it) }
            }
        }

        override fun onDestroyView() {
            // The animation is stopped before the binding is released.
            rotateAnimation?.cancel()
            _binding = null
            super.onDestroyView()
        }

        /**
         * Обновляет текст статуса
         */
        fun setStatus(txt: String) {
            // The text is kept so that a status sent before the view exists, or before it is
            // recreated, is applied in onViewCreated.
            currentStatus = txt
            if (_binding != null && isAdded) {
                binding.statusTextView.text = txt
            }
        }
    }
}
