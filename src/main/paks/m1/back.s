8way,1
6/s1.s
