// command.h: fallback command codes, used when no synced command.h exists.
// Only the names the app code looks up literally.

#define Volt_Bp       0x10  // voltage polling reply (AutonicaBluetoothProtocol)
#define Reg_Info_COM  0x11  // regulator info packet (RegulatorComInfoElement)
