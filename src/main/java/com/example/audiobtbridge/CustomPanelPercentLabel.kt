package com.example.audiobtbridge

/** O valor do controle está em centésimos, por isso é dividido por 100. */
internal object CustomPanelPercentLabel : (Int) -> String {
    /**
     * Value 1250 shows "12.50 %", using the default locale's decimal separator.
     */
    override fun invoke(i: Int) = "%.2f %%".format(i / 100.0f)
}
