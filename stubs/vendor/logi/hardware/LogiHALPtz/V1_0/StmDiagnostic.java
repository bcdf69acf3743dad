// Stand-in for the vendor.logi.hardware.LogiHALPtz@1.0 HIDL struct StmDiagnostic (device HAL, not on
// this machine): the diagnostic counters of a motor controller.
package vendor.logi.hardware.LogiHALPtz.V1_0;

public final class StmDiagnostic {
    public int errorCode;
    public int autoRecoveryCount;
    public int crushFlag;
    public int i2cErrorCount;

    @Override
    public String toString() {
        return "{.errorCode = " + errorCode + ", .autoRecoveryCount = " + autoRecoveryCount
                + ", .crushFlag = " + crushFlag + ", .i2cErrorCount = " + i2cErrorCount + "}";
    }
}
