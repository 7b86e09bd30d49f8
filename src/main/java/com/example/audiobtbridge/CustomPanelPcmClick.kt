package com.example.audiobtbridge

private object CustomPanelPcmClick : () -> Unit {
    override fun invoke() {}
}
