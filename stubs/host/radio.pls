[playlist]
NumberOfEntries=1
File1=http://localhost:8000/radio.wav
Title1=Radio
Length1=-1
Version=2
