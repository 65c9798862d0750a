package com.quavano.driver_id.Model.Entities;

/**
 * States of the driver identification process, set by ProcessingManager and shown by the main screen.
 */
public enum DIDStatus {
    DIDInitialisation,
    DIDNoNetworkConnection,
    DIDWakeup,
    DIDReady,
    DIDManualConfirmation,
    DIDRequestServerDIDs,
    DIDRequestingServerDIDs,
    DIDVerifying,
    DIDVerified,
    DIDFailed,
    DIDJourneyEnd,
    DIDGoToSleep,
    DIDTerminate
}
