H森林深处
M/m2.pak
6/s2.s
