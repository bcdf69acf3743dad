// Stand-in for the vendor logibulk@1.0 HAL interface ILogiFile (an opened bulk endpoint file).
// The code only names the type, so it has no members of its own.
package vendor.logitech.hardware.logibulk.V1_0;

public interface ILogiFile {
}
