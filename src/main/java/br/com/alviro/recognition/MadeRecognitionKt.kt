package br.com.alviro.recognition
