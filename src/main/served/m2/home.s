H林边小村
M/m1.pak
6/back.s
