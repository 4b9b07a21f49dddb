package O2

class M0_2(val w: Any?)
