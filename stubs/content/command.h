// Command codes of the sample content
#define CMD_MODE_REQUEST 0x01
