package com.example.audiobtbridge

private object CustomPanelOpusClick : () -> Unit {
    override fun invoke() {}
}
